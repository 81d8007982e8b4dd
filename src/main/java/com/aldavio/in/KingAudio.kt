/*
 * Plays this game's short effects through a three-stream SoundPool and one MediaPlayer of music
 * for the current phase, and only when `folder` is "three_patti_king" or "fruit_roulette".
 * `prepare` must run first: it clears `suspended`, builds the pool and starts loading samples.
 * `setPhase`, `setMuted`, `pause` and `release` then decide whether music can start. Effects asked
 * for before their sample has loaded wait in `pending` and play from the load listener. Any
 * failure in `prepare` calls `release`, which leaves the object suspended until the next
 * `prepare`.
 */
package com.aldavio.`in`

import android.content.res.AssetManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool

/**
 * Game audio engine. SoundPool plays the short gameplay samples; one
 * MediaPlayer plays the music for the current game phase.
 */
internal class KingAudio(
    private val assets: AssetManager,
    private val folder: String = "three_patti_king",
) {
    /**
     * When true, `play` passes only "chip", music is allowed, and the sample file names switch to
     * the recorded variants.
     */
    private val recorded = folder == "three_patti_king" || folder == "fruit_roulette"

    private var pool: SoundPool? = null
    private var music: MediaPlayer? = null
    /**
     * Starts true, so nothing plays until `prepare` clears it; `pause` and `release` set it again.
     */
    private var suspended: Boolean = true
    private var muted: Boolean = false
    private var phase: String = "silent"

    private val samples = mutableMapOf<String, Int>()
    private val loaded = mutableSetOf<Int>()
    /**
     * A set, so asking for an unloaded effect several times still plays it only once when it
     * loads.
     */
    private val pending = mutableSetOf<String>()

    fun setPhase(value: String) {
        // Unknown names and the phase already set are ignored, so a repeated call does not restart
        // the track.
        if (value !in listOf("betting", "countdown", "drawing", "dealing", "result", "silent") || value == phase) return
        phase = value
        // Dropping the player makes `resumeMusic` build a new one for the new phase's file; `pool
        // != null` means `prepare` has succeeded.
        music?.release(); music = null
        if (value != "silent" && pool != null) resumeMusic()
    }

    fun setMuted(value: Boolean) {
        muted = value
        if (value) pausePlayback() else if (pool != null) resumeMusic()
    }

    fun prepare() {
        suspended = false
        // Already prepared: only music needs restarting after a `pause`.
        if (pool != null) { resumeMusic(); return }
        try {
            val p = SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .build()
            pool = p
            // `pool === p` ignores callbacks from a pool that has since been released and
            // replaced; status 0 is a successful load.
            p.setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0 && pool === p) {
                    loaded.add(sampleId)
                    val name = samples.entries.firstOrNull { it.value == sampleId }?.key
                    if (name != null && pending.remove(name) && !muted && !suspended) play(name)
                }
            }
            for (name in listOf("chip", "flip", "tick", "win", "lose")) {
                val asset = when {
                    // Example: folder "fruit_roulette" and "flip" gives
                    // flutter_assets/assets/three_patti_king/audio/custom_flip_v3.wav, and folder
                    // "x" with "tick" gives flutter_assets/assets/x/audio/tick.wav.
                    recorded && name == "chip" -> "flutter_assets/assets/$folder/audio/reference_chip_v2.wav"
                    else -> {
                        val sourceFolder = if (folder == "fruit_roulette") "three_patti_king" else folder
                        val fileName = if (recorded) "custom_${name}_v3" else name
                        "flutter_assets/assets/$sourceFolder/audio/$fileName.wav"
                    }
                }
                // `openFd` throws on a missing asset, and the catch below then releases
                // everything.
                samples[name] = assets.openFd(asset).use { p.load(it, 1) }
            }
            resumeMusic()
        } catch (e: Exception) { release() }
    }

    fun play(name: String) {
        // In the recorded folders every effect except "chip" is dropped here and is never queued.
        if (muted || suspended || (recorded && name != "chip")) return
        val id = samples[name] ?: return
        if (id !in loaded) {
            pending.add(name)
            return
        }
        // The tick plays quieter than the other effects.
        val volume = if (name == "tick") 0.3f else 0.5f
        pool?.play(id, volume, volume, 1, 0, 1f)
    }

    private fun resumeMusic() {
        // The music player is created lazily, only when the current phase's file can actually be
        // heard.
        if (muted || suspended || !recorded || phase == "silent") return
        try {
            if (music == null) {
                val player = MediaPlayer()
                music = player
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                // Example: phase "drawing" opens reference_drawing_v1.mp3; "betting" uses its own
                // v2 file.
                val name = if (phase == "betting") "reference_betting_v2.mp3" else "reference_${phase}_v1.mp3"
                assets.openFd("flutter_assets/assets/$folder/audio/$name").use { descriptor ->
                    player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                }
                // Only the betting track loops; the other phases play once.
                player.isLooping = phase == "betting"
                player.setVolume(0.35f, 0.35f)
                player.prepare()
            }
            music?.start()
        } catch (e: Exception) { music?.release(); music = null }
    }

    private fun pausePlayback() {
        // Effects queued during a mute or pause are forgotten, not played later.
        pending.clear()
        pool?.autoPause()
        // MediaPlayer can throw from `pause` in some states, so the error is swallowed.
        try { music?.pause() } catch (e: Exception) {}
    }

    fun pause() { suspended = true; pausePlayback() }

    fun release() {
        suspended = true
        // Resetting the phase lets a later `setPhase` with the old value pass the equality check
        // and start music again.
        phase = "silent"
        music?.release(); music = null
        pool?.release(); pool = null
        samples.clear(); loaded.clear(); pending.clear()
    }
}
