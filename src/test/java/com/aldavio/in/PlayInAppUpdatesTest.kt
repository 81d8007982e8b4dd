/*
 * Drives PlayInAppUpdates against the Play Core FakeAppUpdateManager, through MainActivity's
 * lifecycle or through a bare Activity host. The shadowed factory hands the class under test the
 * fake, and the tests play user choices and download states on it. Offer bookkeeping is read back
 * from the "play_updates" preferences, where offered_version and offered_at control whether the
 * same version is shown again.
 */
package com.aldavio.`in`

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.InstallErrorCode
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayInAppUpdatesTest.FakePlay::class])
class PlayInAppUpdatesTest {
    /** Google Play's part: the library's own fake stands in for the Play Store, absent here. */
    @Implements(AppUpdateManagerFactory::class)
    class FakePlay {
        companion object {
            /**
             * Set by each test instance's field initializer, so every test starts with a fresh
             * fake before any activity is built.
             */
            lateinit var manager: FakeAppUpdateManager

            @JvmStatic
            @Implementation
            fun create(context: Context): AppUpdateManager = manager
        }
    }

    private val play = FakeAppUpdateManager(RuntimeEnvironment.getApplication()).also { FakePlay.manager = it }
    /**
     * Only built here; each test sets the update state before calling setup.
     */
    private val app = Robolectric.buildActivity(MainActivity::class.java)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun comingToTheFrontOffersTheUpdate() {
        play.setUpdateAvailable(42)
        app.setup()
        idle()
        assertTrue(play.isConfirmationDialogVisible)
        assertEquals(42, app.get().getSharedPreferences("play_updates", Context.MODE_PRIVATE).getInt("offered_version", -1))
    }

    @Test
    fun offersEachVersionOnceADayUnlessTheClockWentBack() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val updates = PlayInAppUpdates(host)
        val offered = host.getSharedPreferences("play_updates", Context.MODE_PRIVATE)
        play.setUpdateAvailable(42)
        updates.resume()
        // Pausing before the looper runs leaves no dialog showing.
        updates.pause()
        idle()
        assertFalse(play.isConfirmationDialogVisible)
        // One offer round: resume, run the looper, note whether the dialog showed, then reject and
        // pause so the next round starts clean.
        val offerAgain = {
            updates.resume()
            idle()
            play.isConfirmationDialogVisible.also { play.userRejectsUpdate(); updates.pause() }
        }
        assertTrue(offerAgain())
        // The same version is not offered twice within a day.
        assertFalse(offerAgain())
        // With offered_at one day back, the version is offered again.
        offered.edit().putLong("offered_at", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).apply()
        assertTrue(offerAgain())
        // With offered_at an hour in the future, the offer still shows.
        offered.edit().putLong("offered_at", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)).apply()
        assertTrue(offerAgain())
        // A new version is offered at once and is recorded as the offered version.
        play.setUpdateAvailable(43)
        assertTrue(offerAgain())
        assertEquals(43, offered.getInt("offered_version", -1))
    }

    @Test
    fun finishedDownloadAsksToRestartAndAgainAfterAFailedInstall() {
        play.setUpdateAvailable(42)
        app.setup()
        idle()
        play.userAcceptsUpdate()
        play.downloadStarts()
        play.downloadCompletes()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Update ready", shadowOf(prompt).title)
        play.setInstallErrorCode(InstallErrorCode.ERROR_INTERNAL_ERROR)
        // The positive button starts the install; the injected error then shows a toast.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Could not install update. Try again later.", ShadowToast.getTextOfLatestToast())
        play.setInstallErrorCode(InstallErrorCode.NO_ERROR)
        // Coming back to the front prompts again with a new dialog.
        app.pause().resume()
        idle()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(prompt, again)
        app.pause().stop().destroy()
        // Destroying the activity dismisses the restart prompt.
        assertFalse(again.isShowing)
    }
}
