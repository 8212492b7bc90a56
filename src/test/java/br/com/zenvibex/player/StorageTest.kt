/*
 * Exercises the storage channel. It covers direct file copies, picking and storing a document
 * tree, all-files access, opening folders and settings, storage statistics, and downloads through
 * DownloadManager. Calls that need an activity result or a finished download are started with
 * callFromDart. The test then answers the started intent, or drives the fake download, and waits
 * until the returned reply is done.
 */
package br.com.zenvibex.player

import android.app.Activity
import android.app.AppOpsManager
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = AppDriver()
    private val channel = "zenvibex/storage"

    @Test
    fun copyFileDirect() {
        val source = File(app.activity.cacheDir, "song.part").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val target = File(app.activity.filesDir, "karaoke/song.mp4")
        // The target folder under filesDir does not exist yet, so the copy must create it.
        val arguments = mapOf("sourcePath" to source.path, "targetPath" to target.path, "deleteSource" to true)

        // The reply is the target's absolute path; deleteSource removes the source once it has
        // been copied.
        assertEquals(target.absolutePath, app.call(channel, "copyFileDirect", arguments).value)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), target.readBytes())
        assertFalse(source.exists())
        // Repeating the call fails because the source is now gone.
        assertEquals("DIRECT_COPY_ERROR", app.call(channel, "copyFileDirect", arguments).errorCode)
    }

    @Test
    fun storedTreeAccess() {
        val copy = mapOf("sourcePath" to "/tmp/song.mp4", "relativePath" to "Karaoke/song.mp4")
        // Before any tree has been granted, copying to the stored tree is refused.
        assertEquals("NEED_TREE_ACCESS", app.call(channel, "copyFileToStoredTree", copy).errorCode)

        val cancelled = app.messenger.callFromDart(channel, "requestKaraokeTreeAccess")
        // The reply stays pending until the document-tree picker started for a result reports
        // back.
        val cancelledRequest = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, cancelledRequest.intent.action)
        // A cancelled picker completes the reply with TREE_ACCESS_CANCELLED.
        shadowOf(app.activity).receiveResult(cancelledRequest.intent, Activity.RESULT_CANCELED, null)
        waitFor { cancelled.done }
        assertEquals("TREE_ACCESS_CANCELLED", cancelled.errorCode)

        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AKaraoke")
        val granted = app.messenger.callFromDart(channel, "requestKaraokeTreeAccess")
        shadowOf(app.activity).receiveResult(
            shadowOf(app.activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK,
            Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        )
        waitFor { granted.done }
        assertEquals(tree.toString(), granted.value)
        // The granted tree is kept, so a later query returns the same URI string.
        assertEquals(tree.toString(), app.call(channel, "getStoredKaraokeTreeUri").value)
    }

    @Test
    fun allFilesAccessAndFolders() {
        ShadowEnvironment.addExternalDir("sdcard")
        // With the app op left at its default, the app reports that it has all-files access.
        assertEquals(true, app.call(channel, "hasAllFilesAccess").value)
        shadowOf(app.activity.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.activity.packageName, AppOpsManager.MODE_ERRORED
        )
        assertEquals(false, app.call(channel, "hasAllFilesAccess").value)

        assertEquals(true, app.call(channel, "openAllFilesAccessSettings").value)
        val settings = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:br.com.zenvibex.player", settings.dataString)

        val folder = app.activity.filesDir
        assertEquals(true, app.call(channel, "openDownloadsFolder", mapOf("path" to folder.path)).value)
        val explorer = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, explorer.action)
        // The folder is opened as a plain file URI with ACTION_VIEW.
        assertEquals(Uri.fromFile(folder), explorer.data)

        val stats = app.call(channel, "getStorageStats", mapOf("path" to folder.path)).value as Map<*, *>
        assertEquals(folder.absolutePath, stats["path"])
        assertEquals(true, stats["exists"])
        // Total bytes can never be smaller than free bytes for the same path.
        assertTrue((stats["totalBytes"] as Long) >= (stats["freeBytes"] as Long))
    }

    @Test
    fun downloadFileToDownloads() {
        // An empty URL is rejected at once, without waiting for any download.
        assertEquals("DOWNLOAD_MANAGER_ERROR", app.call(channel, "downloadFileToDownloads", mapOf("url" to "")).errorCode)

        val reply = app.messenger.callFromDart(
            channel,
            "downloadFileToDownloads",
            mapOf("url" to "https://media.example/song.mp4", "fileName" to "song.mp4", "title" to "Song")
        )
        val request = app.awaitDownload()
        assertEquals("Song", request.title)
        val file = File(request.destination.path!!)
        // The test writes the file that DownloadManager would have written, then marks the
        // download successful, which is what completes the reply.
        file.writeBytes(ByteArray(321))
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitFor { reply.done }

        val result = reply.value as Map<*, *>
        assertEquals(file.absolutePath, result["path"])
        assertEquals("song.mp4", file.name)
        assertEquals(request.id, result["downloadId"])
        // The size comes from the file on disk, so writing 321 bytes yields 321.
        assertEquals(321L, result["size"])
        // The returned URI ends with the download id.
        assertTrue((result["uri"] as String).endsWith("/${request.id}"))
    }
}
