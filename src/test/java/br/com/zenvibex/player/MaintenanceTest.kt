/*
 * Checks two KaraokeMaintenance jobs through the maintenance channel: preparing and playing the
 * click sound, and deleting downloaded APKs. The click test reaches the private SoundPool by
 * reflection to report loading finished; the cleanup test waits for the cleanup thread to end
 * before checking files.
 */
package br.com.zenvibex.player

import android.app.DownloadManager
import android.media.SoundPool
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {
    private val channel = "zenvibex/maintenance"

    @Test
    fun clickSoundPlaysOnceLoaded() {
        val app = AppDriver()
        val reply = app.call(channel, "prepareClick")
        assertTrue(reply.done && reply.errorCode == null && !reply.notImplemented)
        // Until the pool reports the file loaded, playClick answers false.
        assertEquals(false, app.call(channel, "playClick").value)

        val click = File(app.activity.cacheDir, "kb-photo-click.mp3")
        val asset = app.activity.assets.open("flutter_assets/assets/photo-click.mp3").use { it.readBytes() }
        // prepareClick copies the bundled asset byte for byte into the cache.
        assertArrayEquals(asset, click.readBytes())
        // Reflection reaches MainActivity's maintenance field and then its pool, so the shadow can
        // report the cached file as loaded.
        val maintenance = MainActivity::class.java.getDeclaredField("maintenance")
            .apply { isAccessible = true }.get(app.activity)!!
        val pool = KaraokeMaintenance::class.java.getDeclaredField("pool")
            .apply { isAccessible = true }.get(maintenance) as SoundPool
        shadowOf(pool).notifyPathLoaded(click.absolutePath, true)

        assertEquals(true, app.call(channel, "playClick").value)
        assertTrue(shadowOf(pool).wasPathPlayed(click.absolutePath))
    }

    private fun cleanAndWait(app: AppDriver) {
        app.call(channel, "cleanDownloadedApks")
        // Deletion runs on a thread named kb-apk-cleanup; waiting for it to end lets the file
        // checks see its result.
        waitFor { Thread.getAllStackTraces().keys.none { it.name == "kb-apk-cleanup" && it.isAlive } }
    }

    @Test
    fun cleanDownloadedApks() {
        val app = AppDriver()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val past = System.currentTimeMillis() - 60_000
        val oldApk = File(downloads, "zenvibex-1.apk")
        val cachedApk = File(app.activity.cacheDir, "manual_updates/update_1.apk")
        val song = File(downloads, "song.mp4")
        val newApk = File(downloads, "zenvibex-2.apk")
        for (file in listOf(oldApk, cachedApk, song, newApk)) {
            file.parentFile!!.mkdirs()
            file.writeBytes(ByteArray(10))
            // Every file is stamped a minute in the past except newApk, stamped 59 minutes ahead
            // of now.
            file.setLastModified(if (file === newApk) past + 3_600_000 else past)
        }

        val manager = app.activity.getSystemService(DownloadManager::class.java)!!
        val active = manager.enqueue(DownloadManager.Request(Uri.parse("https://media.example/song.mp4")))
        cleanAndWait(app)
        // While a download is queued, neither APK is deleted.
        assertTrue(oldApk.exists() && cachedApk.exists())

        manager.remove(active)
        // On a freshly started activity with no queued download, the old and cached APKs go while
        // the song and newer APK stay.
        val restarted = AppDriver()
        cleanAndWait(restarted)
        assertFalse(oldApk.exists())
        assertFalse(cachedApk.exists())
        assertTrue(song.exists() && newApk.exists())
    }
}
