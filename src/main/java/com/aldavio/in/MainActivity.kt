/*
 * Routes Dart method calls on two channels to a KingAudio and a MonkeyAudio instance, and ties
 * both instances and a PlayInAppUpdates helper to the activity callbacks. Each engine is built by
 * the first "prepare" call on its channel and kept in a nullable field. Every other channel method
 * goes through a safe call, so before prepare or after release it succeeds quietly and does
 * nothing. onCreate has to run before the other callbacks, because it creates the update helper
 * they all use.
 */
package com.aldavio.`in`

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Hosts the Flutter UI and joins the Kotlin parts to it: the two game-audio engines answer the
 * Dart side over method channels, and the update flow and engines follow the activity lifecycle.
 */
class MainActivity : FlutterActivity() {
    /**
     * Assigned in onCreate; onResume, onPause and onDestroy read it without a check, so they
     * depend on onCreate having run first.
     */
    private lateinit var updates: PlayInAppUpdates
    private var king: KingAudio? = null
    private var monkey: MonkeyAudio? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = PlayInAppUpdates(this)
        // StreamMessagingService drops every message while this permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "com.aldavio.in/king_audio").setMethodCallHandler { call, result ->
            when (call.method) {
                "prepare" -> {
                    // Without a folder the engine takes its own default.
                    val folder = call.argument<String>("folder")
                    // An existing engine is reused, so a later prepare that names another folder
                    // keeps the first folder until release clears the field.
                    val engine = king ?: (if (folder == null) KingAudio(assets) else KingAudio(assets, folder))
                    king = engine
                    engine.prepare()
                }
                "setPhase" -> king?.setPhase(call.argument<String>("phase").orEmpty())
                "play" -> king?.play(call.argument<String>("name").orEmpty())
                "setMuted" -> king?.setMuted(call.argument<Boolean>("muted") == true)
                "pause" -> king?.pause()
                "release" -> { king?.release(); king = null }
                else -> return@setMethodCallHandler result.notImplemented()
            }
            // Every known method answers null, even when no engine exists yet; the else branch
            // returns early, so notImplemented is never followed by success.
            result.success(null)
        }
        MethodChannel(messenger, "com.aldavio.in/monkey_audio").setMethodCallHandler { call, result ->
            when (call.method) {
                "prepare" -> (monkey ?: MonkeyAudio(assets).also { monkey = it }).prepare()
                "play" -> monkey?.play(call.argument<String>("name").orEmpty())
                "setMuted" -> monkey?.setMuted(call.argument<Boolean>("muted") == true)
                "setVolumes" -> monkey?.setVolumes(
                    call.argument<Number>("effects")?.toFloat() ?: 0f,
                    call.argument<Number>("music")?.toFloat() ?: 0f,
                )
                "pause" -> monkey?.pause()
                "release" -> { monkey?.release(); monkey = null }
                else -> return@setMethodCallHandler result.notImplemented()
            }
            result.success(null)
        }
    }

    override fun onResume() {
        super.onResume()
        updates.resume()
        // Only engines that Dart has already created are prepared again here.
        king?.prepare()
        monkey?.prepare()
    }

    override fun onPause() {
        updates.pause()
        king?.pause()
        monkey?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        updates.destroy()
        // Clearing the fields means any later Dart call on either channel does nothing until a new
        // prepare.
        king?.release(); king = null
        monkey?.release(); monkey = null
        super.onDestroy()
    }

    private companion object {
        const val NOTIFICATION_REQUEST = 1
    }
}
