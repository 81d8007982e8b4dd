/*
 * Robolectric tests for KingAudio and MonkeyAudio, driven both directly and through MainActivity's
 * channels. The SoundPool shadow keys every asset load by the file's start offset, and the
 * DataSource transform gives MediaPlayer data sources that same offset string, so key(file) names
 * an asset on both sides. Tests mark effects as loaded with notifyPathLoaded and then read plays
 * and stops from the shadow pool. Every MediaPlayer that gets created is collected in players, so
 * the tests can count music tracks and check their states.
 */
package com.aldavio.`in`

import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GameAudioTest.AssetSoundPool::class])
class GameAudioTest {
    /** The device's part: Robolectric's SoundPool loads no asset descriptor, so key each by its offset. */
    @Implements(SoundPool::class)
    class AssetSoundPool : ShadowSoundPool() {
        /**
         * Collects every stream ID passed to stop, in call order.
         */
        val stopped = mutableListOf<Int>()

        @Implementation
        protected fun load(afd: AssetFileDescriptor, priority: Int) = load("${afd.startOffset}", priority)

        @Implementation
        protected fun stop(streamID: Int) { stopped += streamID }

        @Implementation
        override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
            // Reading pool before any pool has set a listener fails, because latest is lateinit;
            // afterwards it is the pool that set a listener most recently.
            latest = this
            super.setOnLoadCompleteListener(listener)
        }

        /**
         * A static shared by all tests, so each test reads the pool its own engine last
         * registered.
         */
        companion object { lateinit var latest: AssetSoundPool }
    }

    private val assets = RuntimeEnvironment.getApplication().assets
    private val players = mutableListOf<MediaPlayer>()
    private val pool get() = AssetSoundPool.latest
    private val kingFiles = "assets/three_patti_king/audio/"
    private val fruitFiles = "assets/fruit_roulette/audio/"
    private val monkeyFiles = "monkey_greedy_assets/"

    /** An asset's key, as the pool and the music players see it. */
    private fun key(file: String) = assets.openFd("flutter_assets/$file").use { "${it.startOffset}" }

    /**
     * True only when exactly one player is started and its source is this file; with two started
     * players it is false.
     */
    private fun playing(file: String) = players.filter { shadowOf(it).state == State.STARTED }
        .map { shadowOf(it).dataSource } == listOf(DataSource.toDataSource(key(file)))

    @Before
    fun playAnyMedia() {
        // Every data source reports 1000 ms of media with no preparation delay, so any asset can
        // be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Turns a file-descriptor source into its offset string, matching key().
        DataSource.setFileDescriptorTransform { _, offset -> "$offset" }
    }

    @Test
    fun threePattiKingPlaysFromTheDartSide() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = app.get().flutterEngine!!.dartExecutor.binaryMessenger
        val channel = "com.aldavio.in/king_audio"
        dart.invokeFromDart(channel, "prepare", mapOf("folder" to "three_patti_king"))
        dart.invokeFromDart(channel, "setPhase", mapOf("phase" to "betting"))
        dart.invokeFromDart(channel, "play", mapOf("name" to "chip"))
        val chip = key("${kingFiles}reference_chip_v2.wav")
        // The chip was requested before it loaded; one playback after loading means the queued
        // request plays once the sample is ready.
        pool.notifyPathLoaded(chip, true)
        assertEquals(1, pool.getPathPlaybacks(chip).size)
        assertTrue(playing("${kingFiles}reference_betting_v2.mp3"))
        // Pause and resume act on the same single player; no new track is created.
        app.pause()
        assertEquals(State.PAUSED, shadowOf(players.single()).state)
        app.resume()
        assertTrue(playing("${kingFiles}reference_betting_v2.mp3"))
        dart.invokeFromDart(channel, "release")
        assertEquals(State.END, shadowOf(players.single()).state)
    }

    @Test
    fun kingQueuesTheChipAndDropsOtherEffects() {
        val king = KingAudio(assets, "three_patti_king")
        king.prepare()
        val chip = key("${kingFiles}reference_chip_v2.wav")
        // These effects are loaded before they are requested, yet none of them plays, while two
        // early chip requests give only one playback and a chip after loading plays again.
        val dropped = listOf("flip", "tick", "win", "lose")
        val droppedKeys = dropped.map { key("${kingFiles}custom_${it}_v3.wav") }
        droppedKeys.forEach { pool.notifyPathLoaded(it, true) }
        dropped.forEach(king::play)
        king.play("chip"); king.play("chip")
        pool.notifyPathLoaded(chip, true)
        assertEquals(1, pool.getPathPlaybacks(chip).size)
        king.play("chip")
        assertEquals(2, pool.getPathPlaybacks(chip).size)
        assertTrue(droppedKeys.none(pool::wasPathPlayed))
    }

    @Test
    fun kingSwitchesPhaseTracksAndHoldsThemWhileMuted() {
        val king = KingAudio(assets)
        king.prepare()
        king.setPhase("betting")
        val betting = players.single()
        assertTrue(betting.isLooping)
        // The betting track plays looped at volume 0.35.
        assertEquals(0.35f, shadowOf(betting).leftVolume)
        king.setPhase("countdown")
        // The repeated countdown and the shuffle phase create no player, so only betting and
        // countdown exist and countdown keeps playing.
        king.setPhase("countdown")
        king.setPhase("shuffle")
        assertEquals(State.END, shadowOf(betting).state)
        assertEquals(2, players.size)
        assertFalse(players[1].isLooping)
        assertTrue(playing("${kingFiles}reference_countdown_v1.mp3"))
        king.setMuted(true)
        // Muting pauses the current track, and unmuting restarts the same player.
        assertEquals(State.PAUSED, shadowOf(players[1]).state)
        king.setMuted(false)
        assertTrue(playing("${kingFiles}reference_countdown_v1.mp3"))
    }

    @Test
    fun fruitRouletteUsesItsOwnChipAndMusicAndTheKingsEffects() {
        val fruit = KingAudio(assets, "fruit_roulette")
        // A phase set before prepare still starts its track once prepare runs; the fruit folder
        // supplies its own chip and result music.
        fruit.setPhase("result")
        fruit.prepare()
        val chip = key("${fruitFiles}reference_chip_v2.wav")
        pool.notifyPathLoaded(chip, true)
        fruit.play("chip")
        assertTrue(pool.wasPathPlayed(chip))
        assertTrue(playing("${fruitFiles}reference_result_v1.mp3"))
    }

    @Test
    fun kingWithMissingFilesSwitchesOff() {
        // A folder without the files creates no player and makes phase and play calls do nothing,
        // without throwing.
        val king = KingAudio(assets, "lost_folder")
        king.prepare()
        king.setPhase("betting")
        king.play("chip")
        assertTrue(players.isEmpty())
    }

    @Test
    fun monkeyGreedyPlaysFromTheDartSide() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = app.get().flutterEngine!!.dartExecutor.binaryMessenger
        val channel = "com.aldavio.in/monkey_audio"
        dart.invokeFromDart(channel, "prepare")
        // Runs whatever prepare posted to the main looper before the first play.
        shadowOf(Looper.getMainLooper()).idle()
        val start = key("${monkeyFiles}start.wav")
        pool.notifyPathLoaded(start, true)
        dart.invokeFromDart(channel, "play", mapOf("name" to "start"))
        // Before setMuted(false), play starts no effect and no music.
        assertFalse(pool.wasPathPlayed(start))
        assertTrue(players.none { it.isPlaying })
        dart.invokeFromDart(channel, "setMuted", mapOf("muted" to false))
        dart.invokeFromDart(channel, "play", mapOf("name" to "start"))
        assertTrue(pool.wasPathPlayed(start))
        assertTrue(playing("${monkeyFiles}music-reference-loop.wav"))
        assertTrue(players.single().isLooping)
        dart.invokeFromDart(channel, "setVolumes", mapOf("effects" to 0.2, "music" to 3))
        // A music volume of 3 shows up as 1f on the player.
        assertEquals(1f, shadowOf(players.single()).leftVolume)
        app.pause()
        assertEquals(State.PAUSED, shadowOf(players.single()).state)
        dart.invokeFromDart(channel, "release")
        assertEquals(State.END, shadowOf(players.single()).state)
    }

    @Test
    fun monkeyPhaseEffectsCutEachOtherWhileChipsOverlap() {
        val monkey = MonkeyAudio(assets)
        monkey.prepare()
        monkey.setMuted(false)
        monkey.play("start")
        monkey.play("countdown")
        val start = key("${monkeyFiles}start.wav")
        val countdown = key("${monkeyFiles}countdown.wav")
        pool.notifyPathLoaded(start, true)
        pool.notifyPathLoaded(countdown, true)
        // Both phase effects are requested before either loads, and only the later one, countdown,
        // plays.
        assertFalse(pool.wasPathPlayed(start))
        assertTrue(pool.wasPathPlayed(countdown))
        val chip = key("${monkeyFiles}chip.wav")
        pool.notifyPathLoaded(chip, true)
        monkey.play("chip"); monkey.play("chip")
        assertEquals(2, pool.getPathPlaybacks(chip).size)
        assertTrue(pool.stopped.isEmpty())
        monkey.play("start")
        // Chips overlap without stopping each other, but the next phase effect stops stream 1.
        assertEquals(listOf(1), pool.stopped)
    }
}
