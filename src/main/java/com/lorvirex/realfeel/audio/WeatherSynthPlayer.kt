/*
 * Synthesizes six seconds of chord music once, loads it into a looping static AudioTrack, and
 * plays or pauses that track as the host reports the activity coming to the front or leaving, and
 * as the user toggles mute. The track is built lazily on the first play, so a player that stays
 * muted or never resumes never synthesizes anything. isMuted is the state a screen observes. After
 * release, play returns early, so a later onResume or unmute cannot rebuild the track.
 */
package com.lorvirex.realfeel.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Soft background music, synthesized in code: a looping I–vi–IV–V progression of sine chords,
 * played through a static [AudioTrack] while the activity is in front and not muted.
 */
class WeatherSynthPlayer(context: Context) {

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private var track: AudioTrack? = null
    /**
     * Lets an unmute that happens while the activity is behind skip playback; onResume starts the
     * music later.
     */
    private var inFront = false
    private var released = false

    fun onResume() {
        inFront = true
        if (!_isMuted.value) play()
    }

    fun onPause() {
        inFront = false
        track?.pause()
    }

    fun toggleMute() {
        _isMuted.value = !_isMuted.value
        if (_isMuted.value) track?.pause() else if (inFront) play()
    }

    /** Stops and frees the track; nothing plays after this. */
    fun release() {
        released = true
        track?.release()
        track = null
    }

    private fun play() {
        if (released) return
        (track ?: buildTrack().also { track = it }).play()
    }

    private fun buildTrack(): AudioTrack {
        val pcm = synthesizeLoop()
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size)
            .build()
        track.write(pcm, 0, pcm.size)
        // Loop points count frames, not bytes. 16-bit mono takes two bytes a frame, so the
        // 264,600-byte buffer loops over frames 0 to 132,300, and -1 repeats forever.
        track.setLoopPoints(0, pcm.size / 2, -1)
        return track
    }

    /** 16-bit mono PCM, each chord faded in and out so that chords and the loop join without a click. */
    private fun synthesizeLoop(): ByteArray {
        // Each chord lasts 1.5 seconds, or 33,075 frames, so the four chords make a six-second
        // loop.
        val chordFrames = SAMPLE_RATE * 3 / 2
        val out = ByteBuffer.allocate(CHORDS.size * chordFrames * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (chord in CHORDS) {
            for (i in 0 until chordFrames) {
                val t = i.toDouble() / SAMPLE_RATE
                // Fades in linearly over the first 0.3 s and out over the last 0.5 s, capped at 1.
                // Each chord therefore starts at 0 and ends near 0, so the joins carry no jump.
                val envelope = minOf(1.0, t / 0.3, (chordFrames - i).toDouble() / SAMPLE_RATE / 0.5)
                // Averaging the sines keeps the sum within −1..1. With VOLUME 0.2 a sample stays
                // within ±6553, so the Short conversion never wraps.
                val sample = chord.sumOf { hz -> sin(2 * PI * hz * t) } / chord.size
                out.putShort((sample * envelope * VOLUME * Short.MAX_VALUE).toInt().toShort())
            }
        }
        return out.array()
    }

    private companion object {
        const val SAMPLE_RATE = 22050
        const val VOLUME = 0.2
        /** C major, A minor, F major, G major, in Hz. */
        val CHORDS = listOf(
            doubleArrayOf(261.63, 329.63, 392.00),
            doubleArrayOf(220.00, 261.63, 329.63),
            doubleArrayOf(174.61, 220.00, 261.63),
            doubleArrayOf(196.00, 246.94, 293.66),
        )
    }
}
