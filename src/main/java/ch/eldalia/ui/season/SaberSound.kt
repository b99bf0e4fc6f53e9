package ch.eldalia.ui.season

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tanh
import kotlin.random.Random

/**
 * Son du sabre laser, synthétisé à la volée (1,2 s, 44,1 kHz, 16 bits mono) : deux dents de scie
 * et une sinusoïde filtrées, un bourdonnement, un souffle, et un élan aléatoire au milieu du geste.
 */
object SaberSound {

    private const val RATE = 44100

    /** Son autorisé : sonnerie en mode normal et volume média non nul. */
    fun allowed(ctx: Context): Boolean {
        // No audio service counts as not allowed; play() never calls this itself.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return am.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
    }

    // Dent de scie dans [-1, 1) pour une phase en radians (6.283185307179586 = 2π).
    private fun saw(p: Double): Double {
        val x = p / 6.283185307179586
        return 2.0 * (x - floor(x)) - 1.0
    }

    /** Génère puis joue le son sur un fil à part ; toute erreur est ignorée. */
    fun play() {
        Thread {
            runCatching {
                val dur = 1.2
                // 52 920 samples (44 100 × 1.2); the static buffer below holds twice that in
                // bytes, 16-bit mono.
                val n = (RATE * dur).toInt()
                val ss = ShortArray(n)
                val rnd = Random(System.nanoTime())
                // Position, largeur et hauteur de l'élan, tirées à chaque coup.
                val peakAt = rnd.nextDouble() * 0.12 + 0.38
                val peakWidth = rnd.nextDouble() * 0.06 + 0.13
                val bend = rnd.nextDouble() * 0.1 + 0.18
                var p1 = 0.0
                var p2 = 0.0
                var p3 = 0.0
                var lp1 = 0.0
                var lp2 = 0.0
                var n1 = 0.0
                var n2 = 0.0
                var drift = 0.0
                for (i in 0 until n) {
                    val t = i.toDouble() / n
                    val sec = i / RATE.toDouble()
                    // Attaque rapide, extinction sur les derniers 22 %.
                    val env = min(1.0, t * 25.0) *
                        (if (t > 0.78) ((1.0 - t) / 0.22).coerceIn(0.0, 1.0) else 1.0)
                    // Gaussian bump: swing is 1 at peakAt and about 0.37 one width away.
                    val z = (t - peakAt) / peakWidth
                    val swing = exp(-z * z)
                    // Random walk pulled back toward 0 by the 0.999 factor each sample, so the
                    // amplitude wobble stays small.
                    drift = (drift + (rnd.nextDouble() - 0.5) * 0.002) * 0.999
                    val wobble = 1.0 + sin(42.725660088821186 * sec) * 0.05 +
                        sin(14.451326206513047 * sec + 1.1) * 0.03 + drift
                    // Base pitch is 88 Hz, raised by up to bend at the swing peak: with bend 0.25,
                    // about 110 Hz.
                    val freq = (1.0 + bend * swing) * 88.0 * (1.0 + sin(25.7610597594363 * sec) * 0.004)
                    p1 += freq * 6.283185307179586 / RATE
                    // Detuned 0.6 % from p1 so the two saws beat; p3 runs at twice the pitch.
                    p2 += freq * 6.283185307179586 * 1.006 / RATE
                    p3 += 6.283185307179586 * freq * 2.0 / RATE
                    val tone = saw(p1) * 0.45 + saw(p2) * 0.35 + sin(p3) * 0.2
                    // Square-like pulse from sin(3·p3), louder during the swing.
                    val buzz = (if (sin(3.0 * p3) > 0.6) 1.0 else -0.2) * (0.08 * swing + 0.05)
                    // Deux passe-bas en cascade, plus ouverts pendant l'élan.
                    val cut = swing * 0.25 + 0.1
                    // One-pole low-passes: cut runs from 0.1 to 0.35, and the second stage is 0.1
                    // more open.
                    lp1 += (tone + buzz - lp1) * cut
                    lp2 += (lp1 - lp2) * (cut + 0.1)
                    // Souffle : bruit blanc filtré en passe-bande.
                    val white = rnd.nextDouble() * 2.0 - 1.0
                    n1 += (white - n1) * 0.25
                    n2 += (n1 - n2) * 0.05
                    val hiss = (n1 - n2) * 0.9 * swing
                    val drive = (lp2 * wobble * (0.7 * swing + 0.75) + hiss) * 1.6
                    // tanh keeps drive within (-1, 1), and env is at most 1, so out stays under
                    // 0.24 of full scale; the clamp below never actually trims.
                    val out = tanh(drive) * env * 0.24
                    ss[i] = (out * 32767.0).toInt().coerceIn(-32767, 32767).toShort()
                }
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(n * 2)
                    .build()
                track.write(ss, 0, n)
                track.play()
                // Playback lasts 1.2 s; the extra 200 ms keeps release() from cutting off the
                // tail.
                Thread.sleep((dur * 1000.0).toLong() + 200L)
                track.release()
            }
        }.start()
    }
}
