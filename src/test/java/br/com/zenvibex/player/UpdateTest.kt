/*
 * Covers the update channel: the permission to install unknown apps, WebView version info, and
 * installing an APK from a local path or a downloaded URL. Permission is toggled on the shadow
 * package manager. When it is off, an install waits on an unknown-sources settings screen started
 * for a result and continues once that result arrives. Download-based installs are driven by
 * changing the size, progress and status of the request taken from AppDriver, while the test
 * watches updateDownloadProgress calls sent to Dart.
 */
package br.com.zenvibex.player

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWebView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = AppDriver()
    private val channel = "zenvibex/update"
    private val packages = shadowOf(app.activity.packageManager)
    private val apkType = "application/vnd.android.package-archive"

    @Test
    fun installPermissionAndWebView() {
        // The reply follows the package manager's current answer on each call, with nothing cached
        // in between.
        packages.setCanRequestPackageInstalls(false)
        assertEquals(false, app.call(channel, "canInstallUnknownApps").value)
        packages.setCanRequestPackageInstalls(true)
        assertEquals(true, app.call(channel, "canInstallUnknownApps").value)

        assertEquals(true, app.call(channel, "openInstallPermissionSettings").value)
        val settings = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The unknown-sources settings screen is opened for this app's own package.
        assertEquals("package:br.com.zenvibex.player", settings.dataString)

        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.0" }
        )
        // The map reports the current WebView package name and version, whether the provider is
        // known, and the SDK level.
        assertEquals(
            mapOf(
                "package" to "com.google.android.webview", "version" to "120.0.6099.0",
                "isActiveProviderKnown" to true, "androidSdk" to Build.VERSION.SDK_INT
            ),
            app.call(channel, "getWebViewInfo").value
        )

        assertEquals(true, app.call(channel, "openWebViewUpdateSource").value)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app.activity).nextStartedActivity.action)
    }

    @Test
    fun installApkFromPath() {
        // A relative path to a file that does not exist is rejected as an invalid APK.
        assertEquals("UPDATE_INVALID_APK", app.call(channel, "installApkFromPath", mapOf("path" to "update.apk")).errorCode)

        // The resource APK that the build makes is a real APK for the package parser.
        val apk = File("target/resources.ap_").copyTo(File(app.activity.filesDir, "update.apk"))
        packages.setCanRequestPackageInstalls(false)
        val reply = app.messenger.callFromDart(channel, "installApkFromPath", mapOf("path" to apk.path))
        var permission: ShadowActivity.IntentForResult? = null
        // Without install permission, the app first starts the settings screen for a result, and
        // the reply stays pending.
        waitFor { shadowOf(app.activity).nextStartedActivityForResult?.also { permission = it } != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission!!.intent.action)

        packages.setCanRequestPackageInstalls(true)
        // The permission is granted before the result is delivered, so the app resumes the install
        // instead of failing.
        shadowOf(app.activity).receiveResult(permission!!.intent, Activity.RESULT_OK, null)
        waitFor { reply.done }
        assertEquals(true, reply.value)
        val installer = shadowOf(app.activity).nextStartedActivity
        assertEquals(apkType, installer.type)
        // The installer gets a content URI from manual_update_provider, not the file path.
        assertEquals("br.com.zenvibex.player.manual_update_provider", installer.data!!.authority)
        val staged = app.activity.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() }
        // The staged copy reachable through that URI has exactly the length of the source APK.
        assertEquals(apk.length(), staged.size.toLong())
    }

    @Test
    fun installApkFromUrl() {
        // An empty URL fails before any download starts.
        assertEquals("UPDATE_URL_EMPTY", app.call(channel, "installApkFromUrl", mapOf("url" to "")).errorCode)

        packages.setCanRequestPackageInstalls(true)
        val reply = app.messenger.callFromDart(
            channel,
            "installApkFromUrl",
            mapOf("url" to "https://updates.example/zenvibex.apk", "fileName" to "zenvibex-2.apk")
        )
        val request = app.awaitDownload()
        request.totalSize = 200
        request.bytesSoFar = 50
        request.status = DownloadManager.STATUS_RUNNING
        // 50 of 200 bytes must be reported as 25 percent.
        waitFor { app.sent(channel, "updateDownloadProgress").any { (it.arguments as Map<*, *>)["percent"] == 25 } }
        File(request.destination.path!!).writeBytes(ByteArray(200))
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitFor { reply.done }

        assertEquals(true, reply.value)
        assertEquals(
            listOf("starting", "downloading", "downloaded"),
            app.sent(channel, "updateDownloadProgress").map { (it.arguments as Map<*, *>)["status"] }.distinct()
        )
        val installer = shadowOf(app.activity).nextStartedActivity
        assertEquals(apkType, installer.type)
        // When the download succeeds, the installer is handed the DownloadManager URI, whose last
        // segment is the download id.
        assertEquals("${request.id}", installer.data!!.lastPathSegment)

        // Without a DownloadManager URI the installer gets the saved APK through ota_update_provider.
        val saved = File(request.destination.path!!)
        // As on a device, the public Download folder lies in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(saved.parentFile!!.parentFile!!.toPath())
        // Reading back all 200 bytes shows that the provider's declared paths cover the saved APK
        // once external storage points two folders above it.
        val fallback = FileProvider.getUriForFile(app.activity, "br.com.zenvibex.player.ota_update_provider", saved)
        assertEquals(200, app.activity.contentResolver.openInputStream(fallback)!!.use { it.readBytes() }.size)
    }
}
