/*
 * Checks that a started MainActivity answers prepare with a null success on both channels, that
 * unknown methods surface as UnsupportedOperationException, and that POST_NOTIFICATIONS is the one
 * permission requested.
 */
package com.aldavio.`in`

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startAnswersBothChannelsAndAsksToNotify() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for (channel in listOf("com.aldavio.in/king_audio", "com.aldavio.in/monkey_audio")) {
            assertNull(dart.invokeFromDart(channel, "prepare"))
            assertThrows(UnsupportedOperationException::class.java) { dart.invokeFromDart(channel, "rewind") }
        }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
