/*
 * Hosts the Flutter UI and connects it to Android through named method channels, all registered in
 * configureFlutterEngine. Remote-control key events are filtered in dispatchKeyEvent before
 * Flutter sees them, and are reported on the remote-keys and volume-guard channels once those
 * channels exist. Storage, download, network, launcher-role, app-info and update requests arrive
 * from Dart on the other channels. Long work such as DownloadManager polling and APK staging runs
 * on worker threads, which return to the UI thread with runOnUiThread before answering a
 * MethodChannel.Result. Flows that wait on another screen keep their pending Result in a field;
 * onActivityResult or onDestroy completes and clears it, and the chosen storage tree is persisted
 * in the "kb_storage" preferences for the tree copy helpers.
 */
package br.com.zenvibex.player

import android.app.Activity
import android.app.DownloadManager
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.webkit.WebView
import androidx.core.content.FileProvider
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.concurrent.thread

class MainActivity : FlutterActivity() {
    /**
     * Each channel name must match the string the Dart side opens. configureFlutterEngine either
     * binds a handler to the name or stores the channel in a field for outgoing calls.
     */
    private val POWER_CHANNEL = "zenvibex/power"

    private val UPDATE_CHANNEL = "zenvibex/update"

    private val APP_INFO_CHANNEL = "zenvibex/app_info"

    private val SYSTEM_CHANNEL = "zenvibex/system"

    private val NATIVE_PLAYER_CHANNEL = "zenvibex/native_player"

    private val ONLINE_WEB_PLAYER_CHANNEL = "zenvibex/online_web_player"

    private val LIVE_MIC_CHANNEL = "zenvibex/live_mic"

    private val VOLUME_KEY_GUARD_CHANNEL = "zenvibex/volume_key_guard"

    private val REMOTE_KEY_CHANNEL = "zenvibex/remote_keys"

    /**
     * Set in configureFlutterEngine and used only for outgoing calls: onRemoteBack, onRemoteMenu,
     * onRemoteOk and onRemoteCredit. While it is still null, the null-safe invokeMethod calls drop
     * those events instead of queueing them.
     */
    private var remoteKeyChannel: MethodChannel? = null

    /**
     * Carries traffic both ways. Dart calls setGuardEnabled on it, and dispatchKeyEvent sends
     * onVolumeKey back on it while the guard is on.
     */
    private var volumeKeyGuardChannel: MethodChannel? = null

    /**
     * Changed only by the Dart setGuardEnabled call. While it is true, every volume-like key is
     * consumed in dispatchKeyEvent, on both down and up, and is reported to Dart instead of
     * reaching the activity's default handling.
     */
    private var volumeKeyGuardEnabled = false

    /**
     * Released and replaced whenever configureFlutterEngine runs, and released again in onDestroy.
     * As a result, at most one instance is held by this activity at a time.
     */
    private var maintenance: KaraokeMaintenance? = null

    private val STORAGE_CHANNEL = "zenvibex/storage"

    private val USB_CAMERA_PROBE_CHANNEL =
        "zenvibex/usb_camera_probe"

    /**
     * The three distinct codes let onActivityResult tell the folder picker, the home-role request
     * and the install-permission screen apart. Results that carry HOME_ROLE_REQUEST_CODE reach
     * onActivityResult but are returned from without any handling.
     */
    private val STORAGE_TREE_REQUEST_CODE = 5107

    private val HOME_ROLE_REQUEST_CODE = 5108

    private val MANUAL_INSTALL_PERMISSION_REQUEST_CODE = 5109

    /**
     * Holds the Dart call that is waiting for the folder picker. A non-null value means a picker
     * is open, so a second requestKaraokeTreeAccess call fails with TREE_REQUEST_BUSY until
     * onActivityResult clears this field.
     */
    private var pendingStorageTreeResult: MethodChannel.Result? = null

    /**
     * Set from the moment installManualApk accepts a path until the installer opens or
     * failManualInstall runs. The staging thread compares this field to its own Result by identity
     * to learn whether its request was cancelled, or replaced, while it was working.
     */
    private var pendingManualInstallResult: MethodChannel.Result? = null

    /**
     * The staged APK copy in the private cache. It is set on the UI thread only after the copy has
     * been verified as a package. failManualInstall deletes it, while a successful launch only
     * forgets it, so the installer can still read the file.
     */
    private var pendingManualApk: File? = null

    /**
     * Covers keys that would switch away from the app: task switcher, window, all apps, settings,
     * search, assistant and the gamepad mode button. dispatchKeyEvent returns true for these on
     * every action, so they never reach Flutter or the activity's default handling.
     */
    private fun isBlockedRemoteKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_APP_SWITCH ||
            keyCode == KeyEvent.KEYCODE_WINDOW ||
            keyCode == KeyEvent.KEYCODE_ALL_APPS ||
            keyCode == KeyEvent.KEYCODE_SETTINGS ||
            keyCode == KeyEvent.KEYCODE_SEARCH ||
            keyCode == KeyEvent.KEYCODE_ASSIST ||
            keyCode == KeyEvent.KEYCODE_BUTTON_MODE

    /**
     * Also accepts slash and numpad divide, which keyboard-style remotes may send for a menu
     * button. These keys are always consumed, and Dart is told once per press, on key up, through
     * onRemoteMenu.
     */
    private fun isRemoteMenuLikeKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_MENU ||
            keyCode == KeyEvent.KEYCODE_INFO ||
            keyCode == KeyEvent.KEYCODE_SLASH ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_DIVIDE

    /**
     * Back is taken over completely: the activity's default back handling never runs for these
     * keys. Dismissing screens therefore depends entirely on what Dart does with onRemoteBack.
     */
    private fun isRemoteBackKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK ||
            keyCode == KeyEvent.KEYCODE_ESCAPE ||
            keyCode == KeyEvent.KEYCODE_BUTTON_B

    /**
     * Unlike back and menu, OK keys are reported to Dart on key up and then still passed to super.
     * Flutter's own focus activation therefore also receives them.
     */
    private fun isRemoteOkKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
            keyCode == KeyEvent.KEYCODE_BUTTON_A ||
            keyCode == KeyEvent.KEYCODE_BUTTON_X ||
            keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
            keyCode == KeyEvent.KEYCODE_BUTTON_START ||
            keyCode == KeyEvent.KEYCODE_SPACE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
            keyCode == KeyEvent.KEYCODE_HEADSETHOOK

    /**
     * Used only while the volume guard is on; otherwise these keys pass through untouched. A key
     * in this list gives direction +1. Channel, page, seek, track and shoulder buttons count as
     * well, so remotes without volume keys can still steer volume.
     */
    private fun isRemoteVolumeUpLikeKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_PLUS ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ADD ||
            keyCode == KeyEvent.KEYCODE_EQUALS ||
            keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
            keyCode == KeyEvent.KEYCODE_PAGE_UP ||
            keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
            keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
            keyCode == KeyEvent.KEYCODE_BUTTON_R1 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_R2

    /**
     * The mirror list of the one above; a key here gives direction -1 in onVolumeKey. The two
     * lists share no key codes, so each key maps to exactly one direction.
     */
    private fun isRemoteVolumeDownLikeKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_MINUS ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT ||
            keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
            keyCode == KeyEvent.KEYCODE_PAGE_DOWN ||
            keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
            keyCode == KeyEvent.KEYCODE_BUTTON_L1 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_L2

    /**
     * Decides in stages whether a key came from a hardware remote. Soft-keyboard events are
     * rejected first. Next, any DPAD or HDMI source on the event or on its device is accepted,
     * then any device whose name contains one of the listed fragments. Last, a non-virtual
     * keyboard-source device that is not a full alphabetic keyboard is accepted. An ordinary
     * alphabetic keyboard without a DPAD source therefore returns false.
     */
    private fun isPhysicalRemote(event: KeyEvent): Boolean {
        if ((event.flags and KeyEvent.FLAG_SOFT_KEYBOARD) != 0) return false
        val device = event.device
        // The event's source and the device's declared sources are both checked. A remote whose
        // individual events carry only a keyboard source can still qualify through the sources its
        // device declares.
        val fromDpad =
            event.source.hasSource(InputDevice.SOURCE_DPAD) ||
                event.source.hasSource(InputDevice.SOURCE_HDMI) ||
                device?.sources?.hasSource(InputDevice.SOURCE_DPAD) == true ||
                device?.sources?.hasSource(InputDevice.SOURCE_HDMI) == true
        if (fromDpad) return true
        // Lowercasing makes the fragment match case-insensitive. A null device gives an empty
        // name, which matches none of the fragments and falls through to the last test.
        val name = device?.name?.lowercase().orEmpty()
        if (
            name.contains("remote") ||
                name.contains("remocon") ||
                name.contains("infrared") ||
                name.contains("sunxi-ir") ||
                name.contains("meson-ir") ||
                name.contains("aml_keypad") ||
                name.contains("gpio-ir") ||
                name.contains("ir-receiver")
        ) {
            return true
        }
        // This is the last test for devices that declare neither DPAD nor a matching name. It
        // requires a real device with a keyboard source whose keyboard type is not alphabetic. A
        // null device, a virtual device or a full keyboard all give false here.
        return device != null &&
            !device.isVirtual &&
            event.source.hasSource(InputDevice.SOURCE_KEYBOARD) &&
            device.keyboardType != InputDevice.KEYBOARD_TYPE_ALPHABETIC
    }

    /**
     * Requires every bit of source to be present, not just some overlap. These source constants
     * share class bits: a keyboard-only source overlaps SOURCE_DPAD in its class bit, and a plain
     * overlap test would wrongly report it as a DPAD.
     */
    private fun Int.hasSource(source: Int): Boolean = (this and source) == source

    /**
     * Builds the map returned by getNetworkStatus. connected is loose: the internet capability or
     * any of Wi-Fi, Ethernet, cellular or VPN transport is enough, even before validation.
     * validated is the separate, stricter flag. With no active network, every check yields false
     * and transport is "unknown".
     */
    private fun currentNetworkStatus(): Map<String, Any> {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork
        val capabilities = network?.let(manager::getNetworkCapabilities)
        val connected =
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true ||
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true ||
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        val validated =
            capabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ) == true
        // Transports are tested in a fixed order, and the first match wins. A network that reports
        // both Ethernet and Wi-Fi gives "ethernet", and one that reports Wi-Fi and VPN gives
        // "wifi". "other" covers a network whose capabilities include none of the five tested
        // transports.
        val transport =
            when {
                capabilities == null -> "unknown"
                capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                ) -> "ethernet"

                capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) -> "wifi"

                capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) -> "cellular"

                capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN
                ) -> "vpn"

                capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_BLUETOOTH
                ) -> "bluetooth"

                else -> "other"
            }

        // validationSupported is always true here; only the other three entries vary with the
        // network.
        return mapOf(
            "connected" to connected,
            "validated" to validated,
            "validationSupported" to true,
            "transport" to transport
        )
    }

    /**
     * A counter that only grows, appended to every press id. Two credited presses never share an
     * id, even if their device and downTime coincide.
     */
    private var remoteCreditPressSequence = 0L

    /**
     * Device ids whose DPAD_DOWN press was credited on key down and whose key up is still
     * expected. The matching up removes the entry, which tells notifyRemoteCredit not to credit
     * that press a second time.
     */
    private val remoteCreditDownDevices = mutableSetOf<Int>()

    /**
     * Last credited or cancelled downTime per device. A key up carries the same downTime as its
     * key down, so an up whose downTime is already stored here belongs to a press that was already
     * handled.
     */
    private val remoteCreditCountedTimes = mutableMapOf<Int, Long>()

    // Counts each physical DPAD_DOWN press once, whether it is seen on key down or only on key up.
    private fun notifyRemoteCredit(event: KeyEvent) {
        // Only DPAD_DOWN earns a credit. Every other key returns here, before any of the credit
        // state changes.
        if (event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return

        val deviceId = event.deviceId
        // Evaluated before the remote check, so the open-press entry is removed on every key up,
        // even for an event that is then rejected. pressEnded is true only when this press was
        // already credited on key down.
        val pressEnded =
            event.action == KeyEvent.ACTION_UP &&
                remoteCreditDownDevices.remove(deviceId)
        val physicalRemote = isPhysicalRemote(event)
        if (!physicalRemote) {
            Log.d(
                "KB_REMOTE_CREDIT",
                "Ignored: source=${event.source}, device=${event.device?.name}, " +
                    "type=${event.device?.keyboardType}, virtual=${event.device?.isVirtual}"
            )
            return
        }

        // A cancelled press earns nothing. Storing its downTime makes any later up of the same
        // press fail the stored-downTime test in the ACTION_UP branch.
        if (event.isCanceled) {
            remoteCreditDownDevices.remove(deviceId)
            remoteCreditCountedTimes[deviceId] = event.downTime
            return
        }

        when (event.action) {
            // Only the first down of a press counts. Auto-repeat downs have a non-zero
            // repeatCount, and add returning false means a down from this device is already open.
            KeyEvent.ACTION_DOWN -> {
                if (
                    event.repeatCount != 0 ||
                        !remoteCreditDownDevices.add(deviceId)
                ) {
                    return
                }
            }

            // An up is credited only when its down was never credited, which covers devices that
            // deliver only the up. pressEnded means the down already counted, and a stored
            // downTime equal to this one means the press was counted or cancelled. Any other
            // action, such as ACTION_MULTIPLE, is ignored.
            KeyEvent.ACTION_UP -> {
                if (
                    pressEnded ||
                        event.repeatCount != 0 ||
                        remoteCreditCountedTimes[deviceId] == event.downTime
                ) {
                    return
                }
            }

            else -> return
        }

        // downTime is recorded before notifying so a later event of the same press is recognised.
        // Example: device 7, downTime 1000 and a sequence of 4 beforehand give the pressId
        // "7:1000:5" after the increment.
        remoteCreditCountedTimes[deviceId] = event.downTime
        ++remoteCreditPressSequence
        val pressId =
            "$deviceId:${event.downTime}:$remoteCreditPressSequence"
        Log.d(
            "KB_REMOTE_CREDIT",
            "Physical press $pressId: ${event.device?.name}"
        )
        remoteKeyChannel?.invokeMethod(
            "onRemoteCredit",
            mapOf("pressId" to pressId)
        )
    }

    /**
     * Credit counting looks at every event first. Then the checks run in a fixed order, and each
     * matching branch returns true, so Flutter never sees that key: blocked keys, guarded volume
     * keys, back, then menu. Only OK keys and keys that match nothing reach super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        notifyRemoteCredit(event)

        if (isBlockedRemoteKey(event.keyCode)) {
            return true
        }
        if (
            volumeKeyGuardEnabled &&
                (isRemoteVolumeUpLikeKey(event.keyCode) || isRemoteVolumeDownLikeKey(event.keyCode))
        ) {
            // Only ACTION_DOWN is reported, but up events are consumed too. Auto-repeat downs are
            // reported as well, so holding the key sends a stream of onVolumeKey calls, each with
            // the same direction and the raw keyCode.
            if (event.action == KeyEvent.ACTION_DOWN) {
                val direction = if (isRemoteVolumeUpLikeKey(event.keyCode)) 1 else -1
                volumeKeyGuardChannel?.invokeMethod(
                    "onVolumeKey",
                    mapOf("direction" to direction, "keyCode" to event.keyCode)
                )
            }
            return true
        }
        // Consumed on both actions but reported only on key up. One press therefore gives exactly
        // one onRemoteBack, however long the key is held.
        if (isRemoteBackKey(event.keyCode)) {
            if (event.action == KeyEvent.ACTION_UP) {
                remoteKeyChannel?.invokeMethod(
                    "onRemoteBack",
                    mapOf("keyCode" to event.keyCode)
                )
            }
            return true
        }
        if (isRemoteMenuLikeKey(event.keyCode)) {
            if (event.action == KeyEvent.ACTION_UP) {
                remoteKeyChannel?.invokeMethod(
                    "onRemoteMenu",
                    mapOf("keyCode" to event.keyCode)
                )
            }
            return true
        }
        // There is no return here: the OK key is reported to Dart and still dispatched normally
        // below.
        if (isRemoteOkKey(event.keyCode) && event.action == KeyEvent.ACTION_UP) {
            remoteKeyChannel?.invokeMethod(
                "onRemoteOk",
                mapOf("keyCode" to event.keyCode)
            )
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Private preferences file shared by the folder-picking flow, which writes "karaoke_tree_uri",
     * and by the tree copy helpers and getStoredKaraokeTreeUri, which read it.
     */
    private fun storagePrefs() = getSharedPreferences("kb_storage", MODE_PRIVATE)

    /**
     * Turns a string into one safe path segment for document creation. Slashes and backslashes
     * become "_", control characters U+0000 to U+001F are removed, and surrounding whitespace is
     * trimmed. A blank result becomes "arquivo". Example: " a/b\c " gives "a_b_c".
     */
    private fun sanitizeDocumentName(value: String): String =
        value
            .replace("/", "_")
            .replace("\\", "_")
            .replace(Regex("[\\u0000-\\u001F]"), "")
            .trim()
            .ifBlank { "arquivo" }

    /**
     * Scans the children of parentUri for a display name equal to displayName, case-sensitively,
     * and returns the first match or null. The child URIs are built against the stored root tree,
     * so parentUri must be a document inside that tree. With no stored tree, the function returns
     * null without querying.
     */
    private fun childDocumentByName(parentUri: Uri, displayName: String): Uri? {
        val prefs = storagePrefs()
        val rootTreeText = prefs.getString("karaoke_tree_uri", "") ?: ""
        if (rootTreeText.isBlank()) return null

        val rootTree = Uri.parse(rootTreeText)
        val parentId = DocumentsContract.getDocumentId(parentUri)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootTree, parentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
        )

        // A null cursor from the provider is treated like an empty folder, so the lookup returns
        // null and the caller goes on to create the document.
        contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            val idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            // Stops at the first matching name. If a folder holds several children with the same
            // name, only the first one the provider lists is ever returned.
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameIndex)
                if (name == displayName) {
                    val id = cursor.getString(idIndex)
                    return DocumentsContract.buildDocumentUriUsingTree(rootTree, id)
                }
            }
        }
        return null
    }

    /**
     * Reuses an existing child with the sanitized name, so repeated copies into the same relative
     * path share folders instead of creating new ones. The lookup compares names only, so any
     * child with that name is returned, whether it is a folder or not. Failure to create throws
     * with the sanitized name in the message.
     */
    private fun findOrCreateDirectory(parentUri: Uri, name: String): Uri {
        val safeName = sanitizeDocumentName(name)
        childDocumentByName(parentUri, safeName)?.let { return it }

        return DocumentsContract.createDocument(
            contentResolver,
            parentUri,
            DocumentsContract.Document.MIME_TYPE_DIR,
            safeName
        ) ?: throw Exception("Não foi possível criar a pasta $safeName no armazenamento externo")
    }

    /**
     * Looks up the type by extension, ignoring case, so "SONG.MP4" still gives video/mp4. Unknown
     * extensions get the generic binary type. The result is used for DownloadManager requests and
     * for the MIME type of created SAF documents.
     */
    private fun guessMimeType(fileName: String): String {
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".mkv") -> "video/x-matroska"
            lower.endsWith(".avi") -> "video/x-msvideo"
            lower.endsWith(".mp3") -> "audio/mpeg"
            lower.endsWith(".txt") -> "text/plain"
            else -> "application/octet-stream"
        }
    }

    /**
     * Android versions before 11 have no all-files permission, so this reports true and leaves
     * access to the ordinary storage permissions.
     */
    private fun hasAllFilesAccess(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true
        }
    }

    /**
     * Prefers the per-app all-files screen on Android 11 and later. Older versions get this app's
     * details screen instead.
     */
    private fun openAllFilesAccessSettings() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            } catch (_: Exception) {
                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
            }
        } else {
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            )
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            // Building the intent never fails, so a device without the per-app screen is found
            // here and gets the general one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) throw error
            startActivity(
                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Tries five ways to show a folder, stopping at the first startActivity that does not throw.
     * In order: each listed file manager with a file URI, the document view for the path under
     * primary storage, a folder picker opened at Download, the system downloads list, and storage
     * settings. If all of them fail, it throws, and the channel maps that to OPEN_DOWNLOADS_ERROR.
     */
    private fun openDownloadsFolder(folderPath: String) {
        // A blank path means the public Download directory. A path to an existing file opens that
        // file's parent folder instead.
        val target = folderPath.ifBlank {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        }
        val targetFile = File(target)
        val dir = if (targetFile.isFile) targetFile.parentFile ?: targetFile else targetFile
        val dirPath = dir.absolutePath

        val explorerPackages = listOf(
            "com.google.android.documentsui",
            "com.android.documentsui",
            "com.android.filemanager",
            "com.mi.android.globalFileexplorer",
            "com.mediatek.filemanager",
            "com.sec.android.app.myfiles",
            "com.lonelycatgames.Xplore",
            "com.estrongs.android.pop"
        )

        // Each attempt targets one package explicitly. Any exception, not just a missing app,
        // moves on to the next package, and the first launch that succeeds ends the function.
        for (pkg in explorerPackages) {
            try {
                val filesView = Intent(Intent.ACTION_VIEW)
                filesView.setDataAndType(Uri.fromFile(dir), "resource/folder")
                filesView.setPackage(pkg)
                filesView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                filesView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(filesView)
                return
            } catch (_: Exception) {
            }
        }

        try {
            // Builds a path relative to primary storage, starting at the first "/Download".
            // Example: "/storage/emulated/0/Download/Karaoke/" gives "Download/Karaoke". A path
            // without "/Download" opens plain "Download".
            val relative = if (dirPath.contains("/Download", ignoreCase = true)) {
                val tail = dirPath.substringAfter("/Download", "").trim('/')
                if (tail.isBlank()) "Download" else "Download/$tail"
            } else {
                "Download"
            }
            // "primary:<relative>" is encoded as a single segment, so its "/" and ":" are escaped
            // inside the document id.
            val docUri = Uri.parse(
                "content://com.android.externalstorage.documents/document/" +
                    Uri.encode("primary:$relative")
            )
            val docIntent = Intent(Intent.ACTION_VIEW)
            docIntent.setDataAndType(docUri, DocumentsContract.Document.MIME_TYPE_DIR)
            docIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            docIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            docIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivity(docIntent)
            return
        } catch (_: Exception) {
        }

        try {
            val downloadsTree = Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3ADownload"
            )
            // Opens a picker rather than a plain view. It is started with startActivity, not
            // startActivityForResult, so the folder the user picks here is never captured or
            // stored.
            val pickIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            pickIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, downloadsTree)
            pickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            pickIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            pickIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            startActivity(pickIntent)
            return
        } catch (_: Exception) {
        }

        try {
            val showDownloads = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
            showDownloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(showDownloads)
            return
        } catch (_: Exception) {
        }

        try {
            val settings = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(settings)
            return
        } catch (_: Exception) {
        }

        throw Exception("Não foi possível abrir a pasta de downloads: $target")
    }

    /**
     * Runs on its own thread. It enqueues a DownloadManager request into the public Download
     * folder, polls its status every 450 ms, and calls onDone with either a result map or the
     * exception. onDone runs on this worker thread, so the caller must switch to the UI thread
     * itself, as the channel handler does.
     */
    private fun downloadFileToDownloads(
        url: String,
        fileName: String,
        title: String,
        description: String,
        headers: Map<String, String>,
        onDone: (Map<String, Any?>?, Exception?) -> Unit
    ) {
        thread {
            // -1 means nothing has been enqueued yet, so the catch block removes a download only
            // when enqueue actually ran.
            var enqueuedId = -1L
            try {
                if (url.isBlank()) throw Exception("URL vazia")
                val safeName = sanitizeDocumentName(fileName).ifBlank { "zenvibex_download.mp4" }
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDir.exists()) downloadsDir.mkdirs()
                val targetFile = File(downloadsDir, safeName)
                // An existing file with the same name is deleted first, so the existence and size
                // checks after completion cannot be satisfied by an older copy. A failed delete is
                // ignored.
                try {
                    if (targetFile.exists()) targetFile.delete()
                } catch (_: Exception) {
                }

                val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val request = DownloadManager.Request(Uri.parse(url))
                request.setTitle(title.ifBlank { "Download ZenviBex" })
                request.setDescription(description.ifBlank { safeName })
                request.setMimeType(guessMimeType(safeName))
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                request.setAllowedOverMetered(true)
                request.setAllowedOverRoaming(true)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName)

                // Header pairs with a blank name or a blank value are skipped rather than sent
                // empty.
                for ((headerName, headerValue) in headers) {
                    if (headerName.isNotBlank() && headerValue.isNotBlank()) {
                        request.addRequestHeader(headerName, headerValue)
                    }
                }

                enqueuedId = manager.enqueue(request)
                // The loop has no timeout. It ends only on success, failure, the row disappearing
                // from the query (for example after removal) or another exception. Pending,
                // running and paused states simply keep polling.
                while (true) {
                    Thread.sleep(450)
                    manager.query(DownloadManager.Query().setFilterById(enqueuedId)).use { cursor ->
                        if (!cursor.moveToFirst()) {
                            throw IllegalStateException("Download não encontrado pelo Android")
                        }
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                val uri = manager.getUriForDownloadedFile(enqueuedId)?.toString() ?: ""
                                // DownloadManager's success is not trusted on its own. The file
                                // must exist at the expected path with a non-zero length;
                                // otherwise the catch block reports the error and removes the
                                // entry.
                                if (!targetFile.exists() || targetFile.length() <= 0L) {
                                    throw Exception("Download finalizado, mas o arquivo não apareceu em Downloads: ${targetFile.absolutePath}")
                                }
                                // The success map holds the absolute path, the content URI (empty
                                // if DownloadManager gives none), the download id and the final
                                // size in bytes.
                                onDone(mapOf("path" to targetFile.absolutePath, "uri" to uri, "downloadId" to enqueuedId, "size" to targetFile.length()), null)
                                return@thread
                            }
                            DownloadManager.STATUS_FAILED -> {
                                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                                throw IllegalStateException("Falha no DownloadManager. Código: $reason")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Removing the entry also stops a download that is still running and drops its
                // file. This runs for every failure after enqueue, including a status of failed or
                // a missing output file.
                if (enqueuedId > 0) {
                    try {
                        (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(enqueuedId)
                    } catch (_: Exception) {
                    }
                }
                onDone(null, e)
            }
        }
    }

    /**
     * Copies with plain java.io to an absolute path, for targets that can be written without SAF.
     * The steps are: validate the source, create the target's parent, probe write access, copy in
     * 1 MiB chunks, check the result, then optionally delete the source. Every failure throws
     * before the source is deleted, so a failed copy keeps the source file.
     */
    private fun copyFileDirect(
        sourcePath: String,
        targetPath: String,
        deleteSource: Boolean
    ): String {
        val sourceFile = File(sourcePath)
        if (!sourceFile.exists() || sourceFile.length() <= 0L) {
            throw Exception("Arquivo temporário inválido: $sourcePath")
        }

        val targetFile = File(targetPath)
        // A target path without a parent, such as a bare file name, is rejected here rather than
        // written relative to the working directory.
        val targetDir = targetFile.parentFile
            ?: throw Exception("Pasta de destino inválida: $targetPath")

        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        // The probe makes an unwritable folder fail before FileOutputStream opens the target,
        // which would otherwise truncate an existing file. The probe is deleted even when writing
        // it throws.
        val writeTest = File(targetDir, ".kb_write_test")
        try {
            writeTest.writeText("ok")
        } finally {
            try {
                writeTest.delete()
            } catch (_: Exception) {
            }
        }

        FileInputStream(sourceFile).use { input ->
            FileOutputStream(targetFile).use { output ->
                input.copyTo(output, 1024 * 1024)
                output.flush()
            }
        }

        // A zero-length result counts as failure, matching the rule for the source above.
        if (!targetFile.exists() || targetFile.length() <= 0L) {
            throw Exception("Arquivo final inválido: $targetPath")
        }

        if (deleteSource) {
            try {
                sourceFile.delete()
            } catch (_: Exception) {
            }
        }

        return targetFile.absolutePath
    }

    /**
     * Copies through the Storage Access Framework into the folder chosen with
     * requestKaraokeTreeAccess. relativePath is split on "/" or "\", blank segments are dropped
     * and each segment is sanitized. All segments but the last become folders, found or created in
     * turn, and the last is the file name. Returns the created document URI as a string.
     */
    private fun copyFileToStoredTree(
        sourcePath: String,
        relativePath: String,
        deleteSource: Boolean
    ): String {
        val prefs = storagePrefs()
        val rootTreeText = prefs.getString("karaoke_tree_uri", "") ?: ""
        // The channel handler matches this exact message to return the NEED_TREE_ACCESS error
        // code, so the text must stay unchanged.
        if (rootTreeText.isBlank()) {
            throw IllegalStateException("NEED_TREE_ACCESS")
        }

        val sourceFile = File(sourcePath)
        if (!sourceFile.exists() || sourceFile.length() <= 0L) {
            throw Exception("Arquivo temporário inválido: $sourcePath")
        }

        val rootTree = Uri.parse(rootTreeText)
        val rootDoc = DocumentsContract.getTreeDocumentId(rootTree)
        val rootUri = DocumentsContract.buildDocumentUriUsingTree(rootTree, rootDoc)

        // Example: "Karaoke\Pop//song.mp4" becomes ["Karaoke", "Pop", "song.mp4"], that is two
        // folders and then the file. An input made only of separators leaves the list empty, which
        // fails below.
        val parts = relativePath
            .replace("\\", "/")
            .split("/")
            .filter { it.isNotBlank() }
            .map(::sanitizeDocumentName)

        if (parts.isEmpty()) {
            throw Exception("Nome do arquivo inválido")
        }

        var parentUri = rootUri
        parts.dropLast(1).forEach { folder ->
            parentUri = findOrCreateDirectory(parentUri, folder)
        }

        val fileName = parts.last()

        // An existing document with the same name is deleted first, so the copy replaces it. If
        // the delete throws, the copy still goes ahead and creates a new document.
        childDocumentByName(parentUri, fileName)?.let { existing ->
            try {
                DocumentsContract.deleteDocument(contentResolver, existing)
            } catch (_: Exception) {
            }
        }

        val createdFile = DocumentsContract.createDocument(
            contentResolver,
            parentUri,
            guessMimeType(fileName),
            fileName
        ) ?: throw Exception("Não foi possível criar o arquivo $fileName no armazenamento externo")

        // Mode "w" writes from the start of the new document. A null stream from openOutputStream
        // becomes an exception instead of a silent skip.
        contentResolver.openOutputStream(createdFile, "w")?.use { output ->
            FileInputStream(sourceFile).use { input ->
                input.copyTo(output, 1024 * 1024)
            }
            output.flush()
        } ?: throw Exception("Não foi possível abrir o arquivo de destino para gravação")

        if (deleteSource) {
            try {
                sourceFile.delete()
            } catch (_: Exception) {
            }
        }

        return createdFile.toString()
    }

    /**
     * Ends a pending manual install with an error. Both fields are cleared before the result is
     * answered, so nothing stays pending, and the staged APK is deleted. With nothing pending it
     * only clears fields, which lets onDestroy call it unconditionally.
     */
    private fun failManualInstall(code: String, message: String) {
        val result = pendingManualInstallResult
        pendingManualInstallResult = null
        pendingManualApk?.delete()
        pendingManualApk = null
        result?.error(code, message, null)
    }

    /**
     * Second half of the manual install. It is called directly when the permission is already
     * granted, or from onActivityResult after the permission screen. It returns silently when no
     * APK is staged, for example after the flow has already failed. Once the installer starts, the
     * Dart call completes with true; it does not wait for installation to finish.
     */
    private fun launchManualApkInstaller() {
        val apk = pendingManualApk ?: return
        try {
            // The permission is checked again because the user may leave the settings screen
            // without granting it. In that case the flow ends with UPDATE_PERMISSION_REQUIRED.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !packageManager.canRequestPackageInstalls()
            ) {
                failManualInstall(
                    "UPDATE_PERMISSION_REQUIRED",
                    "Permissão para instalar apps desconhecidos não concedida"
                )
                return
            }
            // The authority must name a FileProvider declared for this app whose paths cover the
            // cache's manual_updates folder. If not, getUriForFile throws, and the call ends with
            // UPDATE_INSTALL_ERROR.
            val apkUri = FileProvider.getUriForFile(
                this,
                "$packageName.manual_update_provider",
                apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    apkUri,
                    "application/vnd.android.package-archive"
                )
                clipData = ClipData.newRawUri("APK", apkUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
            // The staged APK is forgotten but not deleted, because the installer reads it after
            // this function returns.
            val result = pendingManualInstallResult
            pendingManualInstallResult = null
            pendingManualApk = null
            result?.success(true)
        } catch (_: ActivityNotFoundException) {
            failManualInstall(
                "UPDATE_INSTALLER_UNAVAILABLE",
                "Instalador Android indisponível"
            )
        } catch (error: Exception) {
            failManualInstall(
                "UPDATE_INSTALL_ERROR",
                error.message ?: "Não foi possível abrir o instalador"
            )
        }
    }

    /**
     * Entry point for installApkFromPath. It rejects a second request while one is pending, a
     * blank or relative path, and a name not ending in ".apk" in any case. Otherwise it marks the
     * request pending. A worker thread then copies the file into the private cache, checks that
     * the package manager can parse it, and hands over to the UI thread to request the permission
     * or launch the installer.
     */
    private fun installManualApk(path: String, result: MethodChannel.Result) {
        if (pendingManualInstallResult != null) {
            result.error(
                "UPDATE_BUSY",
                "Uma instalação manual já está sendo preparada",
                null
            )
            return
        }
        if (
            path.isBlank() ||
                !File(path).isAbsolute ||
                !path.endsWith(".apk", ignoreCase = true)
        ) {
            result.error(
                "UPDATE_INVALID_APK",
                "Selecione um caminho absoluto de arquivo .apk",
                null
            )
            return
        }

        pendingManualInstallResult = result
        thread {
            var copiedApk: File? = null
            try {
                // canonicalFile resolves ".." and symbolic links before the file checks, so those
                // checks apply to the real target.
                val selectedApk = File(path).canonicalFile
                if (
                    !selectedApk.isFile ||
                        !selectedApk.canRead() ||
                        selectedApk.length() <= 0L
                ) {
                    throw IllegalArgumentException(
                        "APK inexistente, vazio ou sem permissão de leitura"
                    )
                }

                // Staging in cacheDir means the installer reads the copy through the FileProvider,
                // never the user's original path.
                val privateDirectory = File(cacheDir, "manual_updates")
                if (
                    !privateDirectory.isDirectory &&
                        !privateDirectory.mkdirs()
                ) {
                    throw IllegalStateException(
                        "Não foi possível preparar o cache privado"
                    )
                }
                // Each request gets a unique temporary name, so staged copies never overwrite one
                // another.
                val stagedApk = File.createTempFile(
                    "update_",
                    ".apk",
                    privateDirectory
                )
                // Recorded before copying, so the catch block can delete a partly written copy.
                copiedApk = stagedApk
                FileInputStream(selectedApk).use { input ->
                    stagedApk.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

                // Parsing the staged copy rejects files that end in .apk but are not packages. A
                // null result is thrown as an error and reported as UPDATE_INVALID_APK.
                packageManager.getPackageArchiveInfo(stagedApk.path, 0)
                    ?: throw IllegalArgumentException(
                        "O arquivo selecionado não é um APK válido"
                    )

                runOnUiThread {
                    // The request may have ended while the thread worked. Either the activity is
                    // going away, or failManualInstall already ran (for example from onDestroy),
                    // and a newer request may have replaced it. Only a request that is still
                    // current is failed here; the staged copy is deleted in every case.
                    if (
                        isDestroyed ||
                            isFinishing ||
                            pendingManualInstallResult !== result
                    ) {
                        stagedApk.delete()
                        if (pendingManualInstallResult === result) {
                            failManualInstall(
                                "UPDATE_CANCELLED",
                                "A atividade foi encerrada"
                            )
                        }
                        return@runOnUiThread
                    }
                    // Stored only now, on the UI thread, where failManualInstall and
                    // launchManualApkInstaller read it.
                    pendingManualApk = stagedApk
                    try {
                        if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                !packageManager.canRequestPackageInstalls()
                        ) {
                            val settings = Intent(
                                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")
                            )
                            // The outcome arrives in onActivityResult under
                            // MANUAL_INSTALL_PERMISSION_REQUEST_CODE whatever the user chose
                            // there. launchManualApkInstaller then checks the permission again.
                            startActivityForResult(
                                settings,
                                MANUAL_INSTALL_PERMISSION_REQUEST_CODE
                            )
                        } else {
                            launchManualApkInstaller()
                        }
                    } catch (error: Exception) {
                        failManualInstall(
                            "OPEN_UPDATE_SETTINGS_ERROR",
                            error.message
                                ?: "Não foi possível abrir a permissão de instalação"
                        )
                    }
                }
            } catch (error: Exception) {
                // Runs on the worker thread. copiedApk is still null when the failure happened
                // before the temporary file was created.
                copiedApk?.delete()
                runOnUiThread {
                    if (pendingManualInstallResult === result) {
                        // A SecurityException while reading the user's file gets its own error
                        // code. Missing, empty, unreadable or unparsable files all report
                        // UPDATE_INVALID_APK.
                        failManualInstall(
                            if (error is SecurityException) {
                                "UPDATE_FILE_ACCESS_ERROR"
                            } else {
                                "UPDATE_INVALID_APK"
                            },
                            error.message
                                ?: "Não foi possível preparar o APK"
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles two request codes; every other code returns right after super. The
     * install-permission code continues the manual install whatever resultCode is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MANUAL_INSTALL_PERMISSION_REQUEST_CODE) {
            launchManualApkInstaller()
            return
        }

        if (requestCode != STORAGE_TREE_REQUEST_CODE) return

        // The pending result is cleared before any outcome, so a new picker request is possible
        // even if this one fails.
        val result = pendingStorageTreeResult
        pendingStorageTreeResult = null
        val uri = data?.data

        // A resultCode other than RESULT_OK, or a missing URI, means the user backed out without
        // choosing a folder.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            result?.error("TREE_ACCESS_CANCELLED", "Seleção da pasta cancelada", null)
            return
        }

        try {
            // Only the read and write bits are kept from the returned flags, because those are the
            // modes takePersistableUriPermission accepts. Persisting the grant keeps the stored
            // URI usable after the app restarts.
            val flags = (data?.flags ?: 0) and
                (android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            contentResolver.takePersistableUriPermission(uri, flags)
            // The new URI replaces any earlier one. Grants taken for earlier trees are not
            // released here.
            storagePrefs().edit().putString("karaoke_tree_uri", uri.toString()).apply()
            result?.success(uri.toString())
        } catch (e: Exception) {
            result?.error("TREE_PERMISSION_ERROR", e.message ?: "Falha ao salvar permissão do armazenamento", null)
        }
    }

    /**
     * Fails any pending manual install first, so its Dart call is answered instead of left
     * waiting. Then it releases maintenance before super.onDestroy runs.
     */
    override fun onDestroy() {
        failManualInstall("UPDATE_CANCELLED", "A atividade foi encerrada")
        maintenance?.release()
        maintenance = null
        super.onDestroy()
    }

    /**
     * Connects every native service to this engine's messenger. If it runs again, the fields that
     * hold channels are replaced, and the previous maintenance object is released before a new one
     * is created.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        maintenance?.release()
        // Asset lookup keys turn Flutter asset paths into the paths under which they are packaged,
        // so native code can open them through the asset manager.
        val photoClickLookupKey =
            FlutterInjector.instance().flutterLoader()
                .getLookupKeyForAsset("assets/photo-click.mp3")
        maintenance = KaraokeMaintenance(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
            photoClickLookupKey
        )
        val borderLookupKey = FlutterInjector.instance().flutterLoader()
            .getLookupKeyForAsset("assets/borda_story.png")
        KaraokePhotoComposer.configure(
            flutterEngine.dartExecutor.binaryMessenger,
            assets,
            borderLookupKey
        )

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            USB_CAMERA_PROBE_CHANNEL
        ).setMethodCallHandler { call, result ->
            if (call.method != "videoDeviceNames") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
            // Returns the device names of attached USB devices that expose at least one
            // video-class interface. The list is empty when none are attached.
            val names = usbManager.deviceList.values
                .filter { device ->
                    (0 until device.interfaceCount).any { index ->
                        device.getInterface(index).interfaceClass ==
                            UsbConstants.USB_CLASS_VIDEO
                    }
                }
                .map { it.deviceName }
            result.success(names)
        }

        // Each view type string must match the one Dart passes when it creates that platform view.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "zenvibex/native_video_view",
            KaraokeNativePlayerFactory(this)
        )

        flutterEngine.platformViewsController.registry.registerViewFactory(
            "zenvibex/online_web_player_view",
            KaraokeOnlineWebPlayerFactory(
                this,
                flutterEngine.dartExecutor.binaryMessenger
            )
        )

        KaraokeNativePlayerController.configure(
            this,
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                NATIVE_PLAYER_CHANNEL
            )
        )

        KaraokeOnlineWebPlayerController.configure(
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                ONLINE_WEB_PLAYER_CHANNEL
            )
        )

        KaraokeLiveMicController.configure(
            this,
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                LIVE_MIC_CHANNEL
            )
        )

        // Stored on KaraokeHostControlReceiver, replacing any channel set by an earlier
        // configuration.
        KaraokeHostControlReceiver.methodChannel =
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "zenvibex/host_controls"
            )

        // No handler is set on this channel; it is used only to send key events to Dart.
        remoteKeyChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            REMOTE_KEY_CHANNEL
        )

        volumeKeyGuardChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            VOLUME_KEY_GUARD_CHANNEL
        ).also { channel ->
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "setGuardEnabled" -> {
                        // Only a literal true enables the guard. A missing or non-boolean argument
                        // turns it off.
                        volumeKeyGuardEnabled =
                            call.argument<Any>("enabled") == true
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            STORAGE_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "copyFileDirect" -> {
                    // The copy runs directly in this handler and answers the Result once it
                    // returns or throws.
                    try {
                        val sourcePath = call.argument<String>("sourcePath") ?: ""
                        val targetPath = call.argument<String>("targetPath") ?: ""
                        val deleteSource = call.argument<Boolean>("deleteSource") ?: false
                        val copiedPath = copyFileDirect(sourcePath, targetPath, deleteSource)
                        result.success(copiedPath)
                    } catch (e: SecurityException) {
                        if (e.message == "MANAGE_ALL_FILES_REQUIRED") {
                            result.error(
                                "MANAGE_ALL_FILES_REQUIRED",
                                "Ative Permitir acesso a todos os arquivos para gravar no pendrive/cartão.",
                                null
                            )
                        } else {
                            result.error(
                                "DIRECT_COPY_PERMISSION",
                                e.message ?: "Sem permissão para gravar",
                                null
                            )
                        }
                    } catch (e: Exception) {
                        result.error(
                            "DIRECT_COPY_ERROR",
                            e.message ?: "Falha ao copiar direto para o armazenamento",
                            null
                        )
                    }
                }
                "copyFileToStoredTree" -> {
                    try {
                        val sourcePath = call.argument<String>("sourcePath") ?: ""
                        val relativePath = call.argument<String>("relativePath") ?: ""
                        val deleteSource = call.argument<Boolean>("deleteSource") ?: false
                        val uri = copyFileToStoredTree(sourcePath, relativePath, deleteSource)
                        result.success(uri)
                    } catch (e: IllegalStateException) {
                        // Matched on the exact message copyFileToStoredTree throws when no folder
                        // is stored. Any other IllegalStateException falls through to
                        // SAF_COPY_ERROR.
                        if (e.message == "NEED_TREE_ACCESS") {
                            result.error(
                                "NEED_TREE_ACCESS",
                                "Iniciando Download...",
                                null
                            )
                        } else {
                            result.error(
                                "SAF_COPY_ERROR",
                                e.message ?: "Falha ao copiar usando permissão especial",
                                null
                            )
                        }
                    } catch (e: Exception) {
                        result.error(
                            "SAF_COPY_ERROR",
                            e.message ?: "Falha ao copiar usando permissão especial",
                            null
                        )
                    }
                }
                "requestKaraokeTreeAccess" -> {
                    try {
                        if (pendingStorageTreeResult != null) {
                            result.error(
                                "TREE_REQUEST_BUSY",
                                "Já existe uma solicitação de pasta aberta",
                                null
                            )
                            return@setMethodCallHandler
                        }

                        // Stored before launching, so onActivityResult can answer it. It is
                        // cleared again if launching throws.
                        pendingStorageTreeResult = result
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        // Persistable and prefix grants are requested so that
                        // takePersistableUriPermission in onActivityResult can keep access to the
                        // whole chosen tree.
                        intent.addFlags(
                            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                android.content.Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        )
                        startActivityForResult(intent, STORAGE_TREE_REQUEST_CODE)
                    } catch (e: Exception) {
                        pendingStorageTreeResult = null
                        result.error(
                            "TREE_REQUEST_ERROR",
                            e.message ?: "Não foi possível abrir o seletor de pasta",
                            null
                        )
                    }
                }
                "getStoredKaraokeTreeUri" -> {
                    // An empty string means no folder has been chosen yet.
                    val value = storagePrefs().getString("karaoke_tree_uri", "") ?: ""
                    result.success(value)
                }
                "hasAllFilesAccess" -> {
                    try {
                        result.success(hasAllFilesAccess())
                    } catch (e: Exception) {
                        result.error(
                            "ALL_FILES_CHECK_ERROR",
                            e.message ?: "Falha ao verificar acesso total a arquivos",
                            null
                        )
                    }
                }
                "openAllFilesAccessSettings" -> {
                    try {
                        openAllFilesAccessSettings()
                        result.success(true)
                    } catch (e: Exception) {
                        result.error(
                            "OPEN_ALL_FILES_ERROR",
                            e.message ?: "Não foi possível abrir a permissão de arquivos",
                            null
                        )
                    }
                }
                "openDownloadsFolder" -> {
                    try {
                        val path = call.argument<String>("path") ?: ""
                        openDownloadsFolder(path)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error(
                            "OPEN_DOWNLOADS_ERROR",
                            e.message ?: "Não foi possível abrir a pasta de downloads",
                            null
                        )
                    }
                }
                "downloadFileToDownloads" -> {
                    // The defaults only cover missing arguments. A fileName that is present but
                    // blank becomes "arquivo" once it is sanitized.
                    val url = call.argument<String>("url") ?: ""
                    val fileName = call.argument<String>("fileName") ?: "zenvibex_download.mp4"
                    val title = call.argument<String>("title") ?: "Download ZenviBex"
                    val description = call.argument<String>("description") ?: fileName
                    val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
                    // The handler returns at once. The Result is answered later, on the UI thread,
                    // when the worker calls back.
                    downloadFileToDownloads(url, fileName, title, description, headers) { data, error ->
                        runOnUiThread {
                            if (error != null) {
                                result.error("DOWNLOAD_MANAGER_ERROR", error.message ?: "Falha no download pelo Android", null)
                            } else {
                                result.success(data)
                            }
                        }
                    }
                }
                "getStorageStats" -> {
                    try {
                        val requestedPath = call.argument<String>("path") ?: ""
                        // A blank path falls back to the external storage root.
                        val target = if (requestedPath.isBlank()) Environment.getExternalStorageDirectory() else File(requestedPath)
                        // A missing path falls back to its parent, so space can still be reported
                        // for a folder that does not exist yet. Only one level is tried: if the
                        // parent is missing too, exists is false and the byte counts come back as
                        // 0.
                        val safeTarget = if (target.exists()) target else target.parentFile ?: target
                        result.success(
                            mapOf(
                                "path" to safeTarget.absolutePath,
                                "exists" to safeTarget.exists(),
                                "usableBytes" to safeTarget.usableSpace,
                                "freeBytes" to safeTarget.freeSpace,
                                "totalBytes" to safeTarget.totalSpace
                            )
                        )
                    } catch (e: Exception) {
                        result.error(
                            "STORAGE_STATS_ERROR",
                            e.message ?: "Falha ao ler armazenamento",
                            null
                        )
                    }
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            POWER_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "requestShutdown" -> {
                    try {
                        // KEY_CONFIRM false asks for shutdown without the confirmation dialog. Any
                        // exception from starting it, such as a missing permission, is returned as
                        // SHUTDOWN_ERROR.
                        val shutdown = Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN")
                        shutdown.putExtra("android.intent.extra.KEY_CONFIRM", false)
                        shutdown.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(shutdown)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("SHUTDOWN_ERROR", e.message ?: "Falha ao solicitar desligamento", null)
                    }
                }
                else -> result.notImplemented()
            }
        }


        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SYSTEM_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getNetworkStatus" -> {
                    try {
                        result.success(currentNetworkStatus())
                    } catch (e: Exception) {
                        result.error(
                            "NETWORK_STATUS_ERROR",
                            e.message ?: "Não foi possível consultar a conexão",
                            null
                        )
                    }
                }

                "openWifiSettings" -> {
                    // Falls back to the broader wireless settings screen when the Wi-Fi screen
                    // cannot be opened. An error is returned only if both fail.
                    try {
                        val intent = Intent(
                            android.provider.Settings.ACTION_WIFI_SETTINGS
                        )
                        intent.addFlags(
                            android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        try {
                            val fallback = Intent(
                                android.provider.Settings.ACTION_WIRELESS_SETTINGS
                            )
                            fallback.addFlags(
                                android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                            startActivity(fallback)
                            result.success(true)
                        } catch (error: Exception) {
                            result.error(
                                "OPEN_WIFI_ERROR",
                                error.message
                                    ?: "Não foi possível abrir o Wi-Fi",
                                null
                            )
                        }
                    }
                }

                "requestDefaultHome" -> {
                    try {
                        // Resolving the HOME intent with MATCH_DEFAULT_ONLY shows which launcher
                        // is the current default. If it is this app, nothing is opened; any other
                        // answer, including none, continues.
                        val homeIntent = Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                        val defaultHome = packageManager.resolveActivity(
                            homeIntent,
                            PackageManager.MATCH_DEFAULT_ONLY
                        )
                        if (defaultHome?.activityInfo?.packageName == packageName) {
                            result.success("already_default")
                            return@setMethodCallHandler
                        }

                        // Android 10+: solicita o papel HOME pelo seletor do sistema.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val roleManager =
                                getSystemService(RoleManager::class.java)
                            if (
                                roleManager?.isRoleAvailable(
                                    RoleManager.ROLE_HOME
                                ) == true
                            ) {
                                // The result of this request is not handled in onActivityResult.
                                // Dart only learns that the selection screen was opened, not what
                                // the user chose.
                                try {
                                    startActivityForResult(
                                        roleManager.createRequestRoleIntent(
                                            RoleManager.ROLE_HOME
                                        ),
                                        HOME_ROLE_REQUEST_CODE
                                    )
                                    result.success("selection_opened")
                                    return@setMethodCallHandler
                                } catch (error: ActivityNotFoundException) {
                                    // This is logged only, so the flow falls through to the
                                    // settings screens below.
                                    Log.w(
                                        "DEFAULT_HOME",
                                        "Role HOME indisponivel; abrindo configuracoes.",
                                        error
                                    )
                                } catch (error: SecurityException) {
                                    Log.w(
                                        "DEFAULT_HOME",
                                        "Firmware bloqueou Role HOME; abrindo configuracoes.",
                                        error
                                    )
                                }
                            }
                        }

                        // Fallback: configurações de HOME, apps padrão ou detalhes do HOME atual.
                        try {
                            startActivity(
                                Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
                            )
                        } catch (_: ActivityNotFoundException) {
                            try {
                                startActivity(
                                    Intent(
                                        android.provider.Settings
                                            .ACTION_MANAGE_DEFAULT_APPS_SETTINGS
                                    )
                                )
                            } catch (error: ActivityNotFoundException) {
                                // Last resort: open the app-details page of the current default
                                // launcher, so the user can clear its defaults. With no known
                                // default, the original error propagates and becomes
                                // DEFAULT_HOME_ERROR.
                                val previousPackage =
                                    defaultHome?.activityInfo?.packageName ?: throw error
                                startActivity(
                                    Intent(
                                        android.provider.Settings
                                            .ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:$previousPackage")
                                    )
                                )
                                // The possible answers are "already_default", "selection_opened",
                                // or this value, which tells Dart the user must clear the old
                                // default themselves.
                                result.success("clear_previous_default")
                                return@setMethodCallHandler
                            }
                        }
                        result.success("selection_opened")
                    } catch (e: Exception) {
                        result.error(
                            "DEFAULT_HOME_ERROR",
                            e.message ?: "Não foi possível abrir a escolha do sistema principal.",
                            null
                        )
                    }
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            APP_INFO_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getAppVersion" -> {
                    try {
                        // Android 13 added the overload that takes a flags object. Older versions
                        // use the deprecated int overload with the same zero flags.
                        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            packageManager.getPackageInfo(
                                packageName,
                                PackageManager.PackageInfoFlags.of(0)
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            packageManager.getPackageInfo(packageName, 0)
                        }

                        // On Android 9 and later the long version code is used. Older versions
                        // widen the int code. The value is sent as a decimal string in both cases.
                        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            info.longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            info.versionCode.toLong()
                        }

                        result.success(
                            mapOf(
                                "versionName" to (info.versionName ?: ""),
                                "versionCode" to versionCode.toString()
                            )
                        )
                    } catch (e: Exception) {
                        result.error("APP_INFO_ERROR", e.message ?: "Não foi possível ler a versão do app", null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Kept in a local, so the update worker thread can send progress on the same channel that
        // received the call.
        val updateChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            UPDATE_CHANNEL
        )
        updateChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "canInstallUnknownApps" -> {
                    // Before Android 8 installing from unknown sources is not a per-app
                    // permission, so true is reported.
                    try {
                        val allowed =
                            if (Build.VERSION.SDK_INT >=
                                Build.VERSION_CODES.O
                            ) {
                                packageManager.canRequestPackageInstalls()
                            } else {
                                true
                            }
                        result.success(allowed)
                    } catch (error: Exception) {
                        result.error(
                            "UPDATE_PERMISSION_ERROR",
                            error.message,
                            null
                        )
                    }
                }
                "openInstallPermissionSettings" -> {
                    try {
                        // The per-app unknown-sources screen exists from Android 8. Older versions
                        // open security settings. If either launch fails, the general settings
                        // screen is tried before an error is returned.
                        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent(
                                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")
                            )
                        } else {
                            Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)
                        }
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        result.success(true)
                    } catch (error: Exception) {
                        try {
                            val fallback = Intent(android.provider.Settings.ACTION_SETTINGS)
                            fallback.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(fallback)
                            result.success(true)
                        } catch (fallbackError: Exception) {
                            result.error(
                                "OPEN_UPDATE_SETTINGS_ERROR",
                                fallbackError.message,
                                null
                            )
                        }
                    }
                }
                "getWebViewInfo" -> {
                    try {
                        // The platform call exists from API 26. When it is unavailable or returns
                        // null, the first installed package among the candidates is reported
                        // instead, and isActiveProviderKnown is false.
                        val currentFromSdk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            WebView.getCurrentWebViewPackage()
                        } else {
                            null
                        }

                        val candidates = listOf(
                            "com.android.webview",
                            "com.google.android.webview",
                            "com.android.chrome"
                        )
                        var fallbackInfo: PackageInfo? = null
                        if (currentFromSdk == null) {
                            for (candidate in candidates) {
                                try {
                                    // getPackageInfo throws for a missing package, so the first
                                    // candidate that resolves wins. If none resolves, package and
                                    // version are both null.
                                    fallbackInfo = packageManager.getPackageInfo(candidate, 0)
                                    break
                                } catch (_: PackageManager.NameNotFoundException) {
                                }
                            }
                        }

                        val pkg = currentFromSdk?.packageName ?: fallbackInfo?.packageName
                        val version = currentFromSdk?.versionName ?: fallbackInfo?.versionName
                        result.success(
                            mapOf(
                                "package" to pkg,
                                "version" to version,
                                "isActiveProviderKnown" to (currentFromSdk != null),
                                "androidSdk" to Build.VERSION.SDK_INT
                            )
                        )
                    } catch (error: Exception) {
                        result.error("WEBVIEW_INFO_ERROR", error.message, null)
                    }
                }
                "openWebViewUpdateSource" -> {
                    // Opens a web page in any app that can handle the link. If no app can, the
                    // call returns WEBVIEW_SOURCE_UNAVAILABLE.
                    try {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://www.apkmirror.com/apk/google-inc/android-system-webview/"
                            )
                        )
                        startActivity(intent)
                        result.success(true)
                    } catch (error: Exception) {
                        result.error(
                            "WEBVIEW_SOURCE_UNAVAILABLE",
                            error.message,
                            null
                        )
                    }
                }
                "installApkFromPath" -> {
                    // A missing path becomes empty, which installManualApk rejects with
                    // UPDATE_INVALID_APK.
                    val path = call.argument<String>("path")
                    installManualApk(path.orEmpty(), result)
                }
                "installApkFromUrl" -> {
                    val urlText = call.argument<String>("url") ?: ""
                    val fileName = call.argument<String>("fileName") ?: "zenvibex.apk"

                    if (urlText.isBlank()) {
                        result.error("UPDATE_URL_EMPTY", "URL da atualização vazia", null)
                        return@setMethodCallHandler
                    }

                    // The permission is checked up front, so nothing is downloaded when the
                    // installer could not be opened anyway.
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !packageManager.canRequestPackageInstalls()
                    ) {
                        result.error(
                            "UPDATE_PERMISSION_REQUIRED",
                            "Permissão para instalar apps desconhecidos não concedida",
                            null
                        )
                        return@setMethodCallHandler
                    }

                    // Progress goes back through sendUpdateProgress with the statuses "starting",
                    // "downloading", "downloaded" or "error". The Result itself is answered only
                    // after the installer has been started or the download has failed.
                    thread {
                        var downloadId = -1L
                        try {
                            sendUpdateProgress(updateChannel, "starting", 0, "Preparando download na pasta Download do Android...")
                            // A blank fileName becomes "arquivo" after sanitizing, and the APK is
                            // saved under that name.
                            val apkName = sanitizeDocumentName(fileName).ifBlank { "zenvibex.apk" }
                            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            val targetFile = File(downloadsDir, apkName)
                            try {
                                if (targetFile.exists()) targetFile.delete()
                            } catch (_: Exception) {
                            }

                            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            val request = DownloadManager.Request(Uri.parse(urlText))
                                .setTitle("Atualização ZenviBex")
                                .setDescription("Baixando $apkName")
                                .setMimeType("application/vnd.android.package-archive")
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                                .setAllowedOverMetered(true)
                                .setAllowedOverRoaming(true)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName)

                            downloadId = manager.enqueue(request)
                            // -1 forces the first report. After that a report is sent only when
                            // the percent changes, so the 450 ms poll does not send the same value
                            // again and again.
                            var lastReportedPercent = -1

                            while (true) {
                                Thread.sleep(450)
                                val query = DownloadManager.Query().setFilterById(downloadId)
                                manager.query(query).use { cursor ->
                                    if (!cursor.moveToFirst()) {
                                        throw IllegalStateException("Download não encontrado pelo Android")
                                    }

                                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                                    val downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                    val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                    // Integer percent from the byte counts. An unknown or zero
                                    // total reports 0. Example: 3,500,000 of 7,000,000 bytes gives
                                    // 50.
                                    val percent = if (totalBytes > 0L) ((downloadedBytes * 100L) / totalBytes).toInt() else 0

                                    when (status) {
                                        DownloadManager.STATUS_PENDING -> {
                                            // PENDING reports 0 once; it is skipped when 0 was
                                            // already the last value sent.
                                            if (lastReportedPercent != 0) {
                                                lastReportedPercent = 0
                                                sendUpdateProgress(updateChannel, "downloading", 0, "Preparando download da atualização...", targetFile.absolutePath)
                                            }
                                        }
                                        DownloadManager.STATUS_RUNNING -> {
                                            if (percent != lastReportedPercent) {
                                                lastReportedPercent = percent
                                                sendUpdateProgress(updateChannel, "downloading", percent, "Baixando atualização... $percent%", targetFile.absolutePath)
                                            }
                                        }
                                        DownloadManager.STATUS_PAUSED -> {
                                            if (percent != lastReportedPercent) {
                                                lastReportedPercent = percent
                                                sendUpdateProgress(updateChannel, "downloading", percent, "Download pausado pelo Android... $percent%", targetFile.absolutePath)
                                            }
                                        }
                                        DownloadManager.STATUS_SUCCESSFUL -> {
                                            val successPath = targetFile.absolutePath
                                            sendUpdateProgress(updateChannel, "downloaded", 100, "Download concluído. Abrindo instalador do Android...", successPath)
                                            // Prefers the content URI that DownloadManager gives
                                            // for the finished file. If there is none, it falls
                                            // back to a FileProvider URI for the expected path,
                                            // which needs a declared provider whose paths cover
                                            // the Download folder.
                                            val installUri = manager.getUriForDownloadedFile(downloadId)
                                                ?: FileProvider.getUriForFile(this, "$packageName.ota_update_provider", targetFile)
                                            val installIntent = Intent(Intent.ACTION_VIEW)
                                                .setDataAndType(installUri, "application/vnd.android.package-archive")
                                                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)

                                            // The installer is started and the Result answered on
                                            // the UI thread. The worker thread then ends through
                                            // the labelled return.
                                            runOnUiThread {
                                                try {
                                                    startActivity(installIntent)
                                                    result.success(true)
                                                } catch (installError: Exception) {
                                                    result.error("UPDATE_INSTALL_ERROR", installError.message, null)
                                                }
                                            }
                                            return@thread
                                        }
                                        DownloadManager.STATUS_FAILED -> {
                                            val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                                            throw IllegalStateException("Falha no download pelo Android. Código: $reason")
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Removes the enqueued download, dropping any partial file. The
                            // failure is then reported both as an "error" progress event and as
                            // the Result.
                            if (downloadId != -1L) {
                                try {
                                    (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(downloadId)
                                } catch (_: Exception) {
                                }
                            }
                            sendUpdateProgress(updateChannel, "error", 0, "Falha ao atualizar: ${e.message ?: e.javaClass.simpleName}")
                            runOnUiThread {
                                result.error("UPDATE_ERROR", e.message, null)
                            }
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Posts to the UI thread, so the worker can call it directly. Events posted from one thread
     * arrive in the order they were sent. percent is clamped to 0..100, so 130 becomes 100, and
     * path defaults to an empty string.
     */
    private fun sendUpdateProgress(channel: MethodChannel, status: String, percent: Int, message: String, path: String = "") {
        runOnUiThread {
            channel.invokeMethod(
                "updateDownloadProgress",
                mapOf(
                    "status" to status,
                    "percent" to percent.coerceIn(0, 100),
                    "message" to message,
                    "path" to path
                )
            )
        }
    }
}
