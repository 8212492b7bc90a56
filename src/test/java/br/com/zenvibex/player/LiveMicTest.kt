/*
 * Drives the live microphone through its method channel and a host-control broadcast, with a
 * scripted microphone and a recording speaker shadow. Each test sets permission and input devices
 * through device(), then calls the channel or sends a broadcast, and checks replies, shared
 * preferences, messages sent to Dart and the samples written to the speaker. The microphone
 * repeats five fixed samples, so awaitSpeaker can match each speaker buffer by its first values.
 */
package br.com.zenvibex.player

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPcmAudioTrack::class])
class LiveMicTest {
    private val app = AppDriver()
    private val mic = "zenvibex/live_mic"
    private val microphone = shortArrayOf(100, -100, 1000, 25000, -25000)

    @Before
    fun feedMicrophone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // A device's read is not cut short by an interrupt.
                CompletableFuture.runAsync { Thread.sleep(5) }.join()
                // Sample i of each read is microphone[i % 5], so every buffer the app reads begins
                // 100, -100, 1000, 25000, -25000 whatever its size.
                for (i in 0 until size) audioData[offset + i] = microphone[i % microphone.size]
                return size
            }
        })
        // The written queue is reached statically, so buffers left from an earlier test are
        // dropped first.
        ShadowPcmAudioTrack.written.clear()
    }

    /**
     * The live mic controller is reached statically, so it is stopped after every test to keep a
     * running session out of the next one.
     */
    @After
    fun stopMic() = KaraokeLiveMicController.stop()

    private fun device(permission: Boolean, input: Boolean) {
        val application = shadowOf(app.activity.application)
        if (permission) application.grantPermissions(Manifest.permission.RECORD_AUDIO)
        else application.denyPermissions(Manifest.permission.RECORD_AUDIO)
        // A headset's microphone: the shadow's device builder keeps only the types that outputs share.
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        val inputs = if (input) listOf(headset.build()) else emptyList()
        shadowOf(app.activity.application.getSystemService(AudioManager::class.java)).setInputDevices(inputs)
    }

    /** Waits until the speaker gets a buffer that starts with [expected]. */
    private fun awaitSpeaker(vararg expected: Int) = waitFor {
        // poll removes one buffer per check, so buffers made before a setting took effect are
        // drained until one with the expected prefix arrives; a shorter buffer never matches.
        ShadowPcmAudioTrack.written.poll()?.take(expected.size)?.map { it.toInt() } == expected.toList()
    }

    @Test
    fun permissionAndInputChecks() {
        device(permission = false, input = true)
        assertEquals(false, app.call(mic, "hasPermission").value)
        // Without the permission, start fails with this code even though an input device is
        // present.
        val noPermission = app.call(mic, "start")
        assertEquals("LIVE_MIC_START_ERROR", noPermission.errorCode)
        assertEquals("Permissão de microfone não concedida", noPermission.errorMessage)

        device(permission = true, input = false)
        assertEquals(true, app.call(mic, "hasPermission").value)
        assertEquals(false, app.call(mic, "hasAudioInput").value)
        assertEquals("Nenhum microfone foi detectado neste aparelho", app.call(mic, "start").errorMessage)

        device(permission = true, input = true)
        assertEquals(true, app.call(mic, "hasAudioInput").value)
    }

    @Test
    fun microphoneReachesTheSpeakerProcessed() {
        device(permission = true, input = true)
        assertEquals(true, app.call(mic, "start", mapOf("volume" to 1.0, "noiseGate" to true)).value)
        waitFor { app.sent(mic, "onStarted").isNotEmpty() }
        assertEquals(48000, (app.sent(mic, "onStarted").single().arguments as Map<*, *>)["sampleRate"])
        // At volume 1.0 with the gate on, 100 and -100 become 0, 1000 becomes 1350, and 25000
        // becomes 30937 rather than 33750.
        awaitSpeaker(0, 0, 1350, 30937, -30937)

        app.call(mic, "setVolume", mapOf("volume" to 2.0))
        // At volume 2.0, 1000 gives 2700, while 25000 and -25000 stop at the 16-bit limits 32767
        // and -32768.
        awaitSpeaker(0, 0, 2700, 32767, -32768)
        app.call(mic, "setNoiseGate", mapOf("enabled" to false))
        // With the gate off the quiet samples pass: 100 becomes 270, the same 2.7 factor that
        // turns 1000 into 2700.
        awaitSpeaker(270, -270, 2700)
        assertEquals(true, app.call(mic, "isRunning").value)

        // Stopped and started again at once: the stopped worker leaves the new session running.
        app.call(mic, "stop")
        app.call(mic, "start")
        waitFor { app.sent(mic, "onStarted").size == 2 }
        // Buffers from the first session start with the same values, so they are cleared to make
        // the match come from the restarted one.
        ShadowPcmAudioTrack.written.clear()
        awaitSpeaker(270, -270, 2700)
        assertEquals(true, app.call(mic, "isRunning").value)

        assertEquals(true, app.call(mic, "stop").value)
        waitFor { app.sent(mic, "onStopped").size == 2 }
        assertEquals(false, app.call(mic, "isRunning").value)
    }

    /**
     * Sends an ordered broadcast whose final receiver records the result code and data left by the
     * app's receiver; the initial code is RESULT_OK, so any other code was set by the app.
     */
    private fun broadcast(intent: Intent): Pair<Int, String?> {
        var answer: Pair<Int, String?>? = null
        app.activity.sendOrderedBroadcast(
            intent.setPackage(app.activity.packageName), null,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    answer = resultCode to resultData
                }
            },
            null, Activity.RESULT_OK, null, null
        )
        waitFor { answer != null }
        return answer!!
    }

    private fun hostControl() = Intent(KaraokeHostControlReceiver.ACTION_HOST_MIC_CONTROL)

    @Test
    fun hostMicControlBroadcast() {
        device(permission = true, input = true)
        val prefs = app.activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val hostChannel = "zenvibex/host_controls"
        // The gate is switched on before the broadcasts, so the speaker check after the volume
        // change expects the quiet samples zeroed.
        app.call(mic, "setNoiseGate", mapOf("enabled" to true))

        assertEquals(1 to "host_mic_applied", broadcast(hostControl().putExtra("enabled", true).putExtra("volume", 35f)))
        assertEquals(true, prefs.getBoolean("flutter.valueMicrofoneAoVivo", false))
        // The broadcast asked for volume 35; the value stored and synced to Dart is 20.
        assertEquals(20f, prefs.getFloat("flutter.kb_live_mic_volume", 0f))
        assertEquals(mapOf("enabled" to true, "volume" to 20f), app.sent(hostChannel).single().arguments)
        assertEquals(true, app.call(mic, "isRunning").value)

        assertEquals(1 to "host_mic_applied", broadcast(hostControl().putExtra("volume", 0.5f)))
        assertEquals(0.5f, prefs.getFloat("flutter.kb_live_mic_volume", 0f))
        assertEquals(true, app.call(mic, "isRunning").value)
        // At volume 0.5 with the gate on, 1000 becomes 675, half of the 1350 seen at volume 1.0.
        awaitSpeaker(0, 0, 675)

        broadcast(hostControl().putExtra("enabled", false))
        assertEquals(false, app.call(mic, "isRunning").value)
        assertEquals(false, prefs.getBoolean("flutter.valueMicrofoneAoVivo", true))

        device(permission = false, input = true)
        val refused = broadcast(hostControl().putExtra("enabled", true))
        // Refused for lack of permission: the code is RESULT_CANCELED, the saved state is off and
        // Dart gets the error.
        assertEquals(Activity.RESULT_CANCELED, refused.first)
        assertEquals(false, prefs.getBoolean("flutter.valueMicrofoneAoVivo", true))
        assertEquals(
            mapOf("enabled" to false, "error" to "Permissão de microfone não concedida"),
            app.sent(hostChannel).last().arguments
        )

        // An explicit intent with another action still reaches the receiver class, which cancels
        // it and sends nothing to Dart.
        val other = Intent("br.com.zenvibex.player.action.OTHER")
            .setClassName(app.activity, KaraokeHostControlReceiver::class.java.name)
        val synced = app.sent(hostChannel).size
        assertEquals(Activity.RESULT_CANCELED, broadcast(other).first)
        assertEquals(synced, app.sent(hostChannel).size)
    }
}
