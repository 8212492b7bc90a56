/*
 * Checks the photo composer end to end. It writes a solid green 1200x900 JPEG, asks the compose
 * method to frame it with score, stars, reactions and texts, then decodes the JPEG bytes it
 * returns. NATIVE graphics mode makes Robolectric encode and decode real pixels, so the colors of
 * the result can be sampled.
 */
package br.com.zenvibex.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoComposerTest {
    private val app = AppDriver()
    private val channel = "zenvibex/photo_composer"

    @Test
    fun composesThePhotoInTheStoryFrame() {
        val photo = File(app.activity.cacheDir, "photo.jpg")
        val source = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        photo.outputStream().use { source.compress(Bitmap.CompressFormat.JPEG, 95, it) }

        val reply = app.call(
            channel,
            "compose",
            mapOf(
                "photoPath" to photo.path, "phrase" to "Que voz!", "score" to 97, "stars" to 4,
                "singer" to "Ana", "reactions" to mapOf("clap" to 2, "fire" to 5, "wow" to 0),
                "song" to "Evidências"
            )
        )
        val jpeg = reply.value as ByteArray
        // The reply must be raw JPEG bytes, which open with the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        val story = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The output is always the 1080x1920 story frame, whatever the 4:3 source size.
        assertEquals(1080, story.width)
        assertEquals(1920, story.height)
        val window = story.getPixel(540, 800)
        // The centre sample lies inside the photo window and stays green within JPEG error, while
        // the sample near the left edge is frame, not photo.
        assertTrue(Color.green(window) > 200 && Color.red(window) < 60 && Color.blue(window) < 60)
        val frame = story.getPixel(40, 1000)
        assertTrue(Color.green(frame) < 60)

        assertEquals("PHOTO_ARGUMENTS", app.call(channel, "compose", null).errorCode)
        // Null arguments fail as PHOTO_ARGUMENTS, while a map without photoPath fails as
        // PHOTO_COMPOSE.
        assertEquals("PHOTO_COMPOSE", app.call(channel, "compose", mapOf("score" to 1)).errorCode)
    }
}
