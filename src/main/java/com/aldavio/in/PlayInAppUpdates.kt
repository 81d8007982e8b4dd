/*
 * Runs the Google Play flexible in-app update flow for one activity, with `resume` and `pause`
 * tied to its foreground state. `resume` registers an install-state listener and queries update
 * info once at a time. The query then either shows a restart prompt for an already downloaded
 * update or opens the update flow. Each offer's version and time are stored in shared preferences
 * so the same version is not offered again within a day. The restart prompt shows at most once per
 * instance, unless installing fails.
 */
package com.aldavio.`in`

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.TimeUnit

/**
 * Flexible Play in-app update flow. Offers an update at most once a day per
 * version and asks the player to restart once the download has finished.
 */
internal class PlayInAppUpdates(private val activity: Activity) {
    private val manager = AppUpdateManagerFactory.create(activity.applicationContext)
    private val preferences = activity.getSharedPreferences("play_updates", Context.MODE_PRIVATE)
    private val options = AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)
    private var foreground = false
    /**
     * Prevents overlapping update-info queries when `resume` runs again before the last one
     * completes.
     */
    private var checking = false
    private var restartPromptShown = false
    private var restartDialog: AlertDialog? = null

    private val listener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) showRestartPrompt()
    }

    fun resume() {
        if (foreground) return
        foreground = true
        // While foreground, a download finishing in the background triggers the restart prompt
        // through `listener`.
        manager.registerListener(listener)
        if (checking) return
        checking = true
        manager.appUpdateInfo.addOnCompleteListener { task ->
            checking = false
            // The answer may arrive after the activity has left the foreground or is finishing,
            // and no UI is shown then.
            if (!canShowUi() || !task.isSuccessful) return@addOnCompleteListener
            val info = task.result
            when (info.installStatus()) {
                // An update is already in progress, so no new flow is offered.
                InstallStatus.PENDING, InstallStatus.DOWNLOADING, InstallStatus.INSTALLING -> Unit
                InstallStatus.DOWNLOADED -> showRestartPrompt()
                else -> if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(options)
                ) {
                    val version = info.availableVersionCode()
                    val now = System.currentTimeMillis()
                    val offeredAt = preferences.getLong("offered_at", 0)
                    // Example: version 42 offered at time T is skipped at T+3h and offered again
                    // at T+25h, while version 43 is offered at once. A negative difference falls
                    // outside the range and does not block.
                    val cooldownActive = version == preferences.getInt("offered_version", -1) &&
                        now - offeredAt in 0 until TimeUnit.DAYS.toMillis(1)
                    if (cooldownActive) return@addOnCompleteListener
                    try {
                        // The offer is recorded only when the flow actually opened.
                        if (manager.startUpdateFlowForResult(info, activity, options, UPDATE_REQUEST)) {
                            preferences.edit()
                                .putInt("offered_version", version)
                                .putLong("offered_at", now)
                                .apply()
                        }
                    } catch (exception: Exception) {
                        Log.w(TAG, "Could not open Google Play update", exception)
                    }
                }
            }
        }
    }

    fun pause() {
        if (!foreground) return
        foreground = false
        manager.unregisterListener(listener)
    }

    fun destroy() {
        // Unregisters the listener and closes any open prompt so it does not outlive the activity.
        pause()
        restartDialog?.dismiss()
    }

    private fun canShowUi() = foreground && !activity.isFinishing && !activity.isDestroyed

    private fun showRestartPrompt() {
        if (!canShowUi() || restartPromptShown) return
        restartPromptShown = true
        restartDialog = AlertDialog.Builder(activity)
            .setTitle("Update ready")
            .setMessage("Google Play downloaded the update. Restart the app to install it.")
            .setNegativeButton("Later", null)
            .setPositiveButton("Restart") { _, _ ->
                manager.completeUpdate().addOnFailureListener {
                    // Allows the prompt to show again after a failed install.
                    restartPromptShown = false
                    Log.w(TAG, "Could not install Google Play update", it)
                    if (canShowUi()) {
                        Toast.makeText(activity, "Could not install update. Try again later.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    private companion object {
        const val TAG = "PlayInAppUpdates"
        /**
         * Request code passed with the update flow.
         */
        const val UPDATE_REQUEST = 4276
    }
}
