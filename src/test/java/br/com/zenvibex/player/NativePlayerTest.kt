/*
 * Exercises the shared native player through its method channel, checking media loading, the
 * clamping of speed, pitch and volume, which changes rebuild the player, and the onEnded and
 * onError messages sent to Dart. Songs are generated WAV files written to the cache or served over
 * a local HTTP server. The player comes from KaraokeNativePlayerController and is released after
 * each test.
 */
package br.com.zenvibex.player

import android.view.TextureView
import android.widget.FrameLayout
import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class NativePlayerTest {
    private val app = AppDriver()
    private val channel = "zenvibex/native_player"

    @After
    fun releasePlayer() = KaraokeNativePlayerController.release()

    private fun player() = KaraokeNativePlayerController.getOrCreatePlayer(app.activity)

    /** A 16-bit PCM mono WAV of [seconds] of a quiet tone. */
    private fun wav(seconds: Double): ByteArray {
        // The file is a 44-byte RIFF header then the samples: 0.5 s at 8000 Hz is 4000 samples,
        // 8000 data bytes and 8044 bytes in all.
        val rate = 8000
        val samples = (rate * seconds).toInt()
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        // Format chunk: size 16, PCM format 1, one channel, the sample rate, byte rate rate*2,
        // block align 2 and 16 bits per sample.
        buffer.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { buffer.putShort((1000 * kotlin.math.sin(it / 4.0)).toInt().toShort()) }
        return buffer.array()
    }

    private fun song(seconds: Double) = File(app.activity.cacheDir, "song.wav").apply { writeBytes(wav(seconds)) }

    @Test
    fun playsALocalFileWithClampedSettings() {
        assertEquals("NATIVE_PLAY_ERROR", app.call(channel, "play", mapOf("source" to " ")).errorCode)
        // A blank source and a missing file both fail with NATIVE_PLAY_ERROR.
        assertEquals("NATIVE_PLAY_ERROR", app.call(channel, "play", mapOf("source" to "/missing/song.mp4")).errorCode)

        val file = song(20.0)
        val play = mapOf("source" to file.path, "isUrl" to false, "speed" to 2.0, "pitch" to 0.2, "volume" to 1.5)
        assertEquals(true, app.call(channel, "play", play).value)
        val player = player()
        // Out-of-range requests are clamped: speed 2.0 becomes 1.3, pitch 0.2 becomes 0.5 and
        // volume 1.5 becomes 1.0.
        assertEquals(1.3f, player.playbackParameters.speed)
        assertEquals(0.5f, player.playbackParameters.pitch)
        assertEquals(1.0f, player.volume)
        assertTrue(player.playWhenReady)
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith(file.path))
        // Waiting past 500 ms of playback gives the later position check a song that is really
        // playing.
        waitFor { player.playbackState == Player.STATE_READY && player.currentPosition > 500 }

        app.call(channel, "pause")
        assertFalse(player.playWhenReady)
        app.call(channel, "resume")
        assertTrue(player.playWhenReady)
        app.call(channel, "setVolume", mapOf("volume" to 0.4))
        assertEquals(0.4f, player.volume)

        assertEquals(true, app.call(channel, "setPlayback", mapOf("speed" to 1.1)).value)
        waitFor { player.playbackParameters.speed == 1.1f }
        // A speed-only change keeps the same player instance.
        assertSame(player, player())

        val position = player.currentPosition
        assertEquals(true, app.call(channel, "setPlayback", mapOf("pitch" to 1.2)).value)
        // A pitch change replaces the player; the new one keeps speed 1.1 and resumes no earlier
        // than the old position.
        waitFor { player() !== player }
        val rebuilt = player()
        assertEquals(1.2f, rebuilt.playbackParameters.pitch)
        assertEquals(1.1f, rebuilt.playbackParameters.speed)
        assertTrue(rebuilt.currentPosition >= position)

        app.call(channel, "stop")
        assertEquals(0, rebuilt.mediaItemCount)
        assertEquals(Player.STATE_IDLE, rebuilt.playbackState)
        // A pitch change after stop only sets the parameters: the stopped song is not loaded again.
        app.call(channel, "setPlayback", mapOf("pitch" to 1.0))
        waitFor { rebuilt.playbackParameters.pitch == 1.0f }
        assertSame(rebuilt, player())
        assertEquals(0, rebuilt.mediaItemCount)
    }

    @Test
    fun endsReachDart() {
        app.call(channel, "play", mapOf("source" to song(0.5).path))
        waitFor { app.sent(channel).isNotEmpty() }
        // A half-second song ends quickly, and onEnded is the only message sent.
        assertEquals(listOf("onEnded"), app.sent(channel).map { it.method })
    }

    @Test
    fun shortUrlStreamEndsAsError() {
        val body = wav(0.5)
        // Port 0 lets the system pick a free local port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/song.wav") { exchange ->
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/song.wav"
            app.call(channel, "play", mapOf("source" to url, "isUrl" to true))
            waitFor { app.sent(channel).isNotEmpty() }
            val event = app.sent(channel).single()
            assertEquals("onError", event.method)
            // The same short WAV that ends normally from a file is reported as an error when it
            // comes from a URL.
            assertTrue((event.arguments as String).startsWith("Stream online encerrou curto demais"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun videoViewAttachesToTheSharedPlayer() {
        // Creating the view through the registry with id 4 and no arguments goes through the
        // registered factory.
        val view = app.engine.platformViewsController.registry.createView(
            app.activity, "zenvibex/native_video_view", 4, null
        )
        val texture = (view.getView() as FrameLayout).getChildAt(0) as TextureView
        assertNotNull(texture.surfaceTextureListener)
        view.dispose()
        // Dispose clears the texture's surface listener, detaching it from the shared player.
        assertNull(texture.surfaceTextureListener)
    }
}
