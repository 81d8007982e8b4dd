/*
 * Runs a looping background track and five short effects for this game, playing sound only while
 * it is active and unmuted. `prepare` sets it active and lazily creates the SoundPool and the
 * asynchronously prepared MediaPlayer. `updateMusic` is the single place that starts or pauses the
 * music, and it is called again whenever volume, mute or activity changes. Phase effects
 * (everything except "chip") replace one another, so at most one of them is tracked. If one has
 * not loaded yet, it is kept in `pendingPhase` and the load listener plays it. Muting starts out
 * on, so nothing sounds until `setMuted(false)`.
 */
package com.aldavio.`in`

import android.content.res.AssetManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.util.Log

/**
 * Game-local audio manager. Effects play through SoundPool; background music
 * loops through a MediaPlayer while the game is active.
 */
internal class MonkeyAudio(private val assets: AssetManager) {
    private val assetRoot = "flutter_assets/monkey_greedy_assets/"
    private val effects = listOf("start", "countdown", "draw", "result", "chip")
    private var pool: SoundPool? = null
    private var player: MediaPlayer? = null
    private val samples = mutableMapOf<String, Int>()
    private val ready = mutableSetOf<Int>()
    private var active = false
    private var musicReady = false
    private var muted = true
    private var pendingPhase: String? = null
    /**
     * Stream id of the current phase effect; 0 means none is tracked.
     */
    private var phaseStream = 0
    private var effectVolume = 0.5f
    private var musicVolume = 0.55f

    fun prepare() {
        active = true
        if (pool == null) prepareEffects()
        if (player == null) prepareMusic()
        updateMusic()
    }

    private fun prepareEffects() {
        val nextPool = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(attributes(AudioAttributes.CONTENT_TYPE_SONIFICATION))
            .build()
        pool = nextPool
        nextPool.setOnLoadCompleteListener { loadedPool, sampleId, status ->
            if (loadedPool !== pool || status != 0) return@setOnLoadCompleteListener
            ready.add(sampleId)
            // Plays a queued phase effect only if this load is that effect's sample.
            pendingPhase?.let { phase -> if (samples[phase] == sampleId) play(phase) }
        }
        effects.forEach { effect ->
            try {
                assets.openFd(assetRoot + effect + ".wav").use { samples[effect] = nextPool.load(it, 1) }
            } catch (e: Exception) {
                // A missing effect is logged and left out of `samples`, so `play` silently skips
                // it.
                Log.w(TAG, "Could not load effect $effect", e)
            }
        }
    }

    private fun prepareMusic() {
        val nextPlayer = MediaPlayer()
        player = nextPlayer
        try {
            nextPlayer.setAudioAttributes(attributes(AudioAttributes.CONTENT_TYPE_MUSIC))
            assets.openFd(assetRoot + "music-reference-loop.wav")
                .use { nextPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            nextPlayer.isLooping = true
            nextPlayer.setOnPreparedListener {
                // Guards against a player that `clearMusic` has already replaced or released.
                if (player !== it) return@setOnPreparedListener
                musicReady = true
                updateMusic()
            }
            nextPlayer.setOnErrorListener { failedPlayer, what, extra ->
                if (player === failedPlayer) clearMusic()
                Log.w(TAG, "Music playback error $what/$extra")
                // Returning true marks the error handled, so MediaPlayer does not also invoke its
                // completion callback.
                true
            }
            // Music stays silent until the prepared callback sets `musicReady`.
            nextPlayer.prepareAsync()
        } catch (e: Exception) {
            clearMusic()
            Log.w(TAG, "Could not load background music", e)
        }
    }

    private fun attributes(contentType: Int) = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(contentType)
        .build()

    fun play(name: String) {
        if (!active || muted) return
        val sample = samples[name] ?: return
        val soundPool = pool ?: return
        val isChip = name == "chip"
        if (!isChip) {
            // A new phase effect cuts off the previous one, so their sounds never overlap.
            if (phaseStream != 0) {
                soundPool.stop(phaseStream)
                phaseStream = 0
            }
            pendingPhase = null
        }
        if (sample !in ready) {
            // Remember only the latest phase effect until it loads; chip clicks are dropped.
            if (!isChip) pendingPhase = name
            return
        }
        // Phase effects get priority 2 over chips' 1 when the four streams run out; SoundPool
        // returns 0 if play fails.
        val stream = soundPool.play(sample, effectVolume, effectVolume, if (isChip) 1 else 2, 0, 1f)
        if (!isChip) phaseStream = stream
    }

    fun setMuted(value: Boolean) {
        muted = value
        if (value) stopEffects()
        updateMusic()
    }

    fun setVolumes(effects: Float, music: Float) {
        // Example: `setVolumes(1.4f, -0.2f)` stores 1.0 and 0.0. Only the tracked phase stream and
        // the music change now; chip clicks already sounding keep their old volume.
        effectVolume = effects.coerceIn(0f, 1f)
        musicVolume = music.coerceIn(0f, 1f)
        if (phaseStream != 0) pool?.setVolume(phaseStream, effectVolume, effectVolume)
        updateMusic()
    }

    private fun updateMusic() {
        // Until preparation completes, this is a no-op; the prepared callback calls it again.
        if (!musicReady) return
        val mediaPlayer = player ?: return
        mediaPlayer.setVolume(musicVolume, musicVolume)
        if (active && !muted && !mediaPlayer.isPlaying) mediaPlayer.start()
        if ((!active || muted) && mediaPlayer.isPlaying) mediaPlayer.pause()
    }

    private fun stopEffects() {
        pendingPhase = null
        // Forgets the stream id so a later phase effect does not try to stop a paused stream.
        phaseStream = 0
        pool?.autoPause()
    }

    fun pause() {
        active = false
        stopEffects()
        updateMusic()
    }

    fun release() {
        active = false
        stopEffects()
        // `muted` is kept, while the pool and player are rebuilt by the next `prepare`.
        clearMusic()
        pool?.release()
        pool = null
        samples.clear()
        ready.clear()
    }

    private fun clearMusic() {
        player?.release()
        player = null
        musicReady = false
    }

    private companion object { const val TAG = "MonkeyAudio" }
}
