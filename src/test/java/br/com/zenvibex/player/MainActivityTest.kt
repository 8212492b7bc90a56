/*
 * Starts the app through AppDriver and checks MainActivity's wiring: the method channels and
 * platform view types it registers, how it turns key events into messages on the remote and
 * volume-guard channels, and the answers of its system, power, app-info and USB probe channels.
 * Replies come from calls made as the Dart side; messages the app sends are read back from the
 * messenger's record, and started activities from the activity shadow.
 */
package br.com.zenvibex.player

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.InputDevice
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = AppDriver()

    @Test
    fun startRegistersChannelsAndViewTypes() {
        // containsAll leaves room for channels beyond this list, while the view type set must
        // match exactly.
        assertTrue(
            app.messenger.channels.containsAll(
                listOf(
                    "zenvibex/maintenance", "zenvibex/photo_composer", "zenvibex/usb_camera_probe",
                    "zenvibex/native_player", "zenvibex/online_web_player", "zenvibex/live_mic",
                    "zenvibex/volume_key_guard", "zenvibex/storage", "zenvibex/power",
                    "zenvibex/system", "zenvibex/app_info", "zenvibex/update"
                )
            )
        )
        assertEquals(
            setOf("zenvibex/native_video_view", "zenvibex/online_web_player_view"),
            app.engine.platformViewsController.registry.viewTypes
        )
        // The receiver's static channel is checked by sending through it and finding the call in
        // the messenger's record, which shows it is bound to this engine.
        KaraokeHostControlReceiver.methodChannel!!.invokeMethod("probe", null)
        assertEquals(1, app.sent("zenvibex/host_controls", "probe").size)
    }

    /**
     * After the key code come repeat 0, meta state 0, device id 1, scan code 0, then the flags and
     * a D-pad source.
     */
    private fun key(action: Int, code: Int, downTime: Long, flags: Int = 0) =
        KeyEvent(downTime, downTime, action, code, 0, 0, 1, 0, flags, InputDevice.SOURCE_DPAD)

    /**
     * Returns whether the down and the up event were each consumed.
     */
    private fun press(code: Int, downTime: Long, flags: Int = 0): Pair<Boolean, Boolean> =
        app.activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, downTime, flags)) to
            app.activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code, downTime, flags))

    @Test
    fun remoteKeys() {
        press(KeyEvent.KEYCODE_DPAD_DOWN, 100)
        // Two presses, the second flagged as from a soft keyboard, yield a single onRemoteCredit.
        press(KeyEvent.KEYCODE_DPAD_DOWN, 200, KeyEvent.FLAG_SOFT_KEYBOARD)
        assertEquals(1, app.sent("zenvibex/remote_keys", "onRemoteCredit").size)

        for ((code, method) in listOf(
            KeyEvent.KEYCODE_BACK to "onRemoteBack",
            KeyEvent.KEYCODE_MENU to "onRemoteMenu",
            KeyEvent.KEYCODE_DPAD_CENTER to "onRemoteOk"
        )) {
            app.activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, 300))
            assertTrue(app.sent("zenvibex/remote_keys", method).isEmpty())
            // These keys send nothing on the down event and send their key code once the key comes
            // up.
            app.activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code, 300))
            assertEquals(mapOf("keyCode" to code), app.sent("zenvibex/remote_keys", method).single().arguments)
        }

        val sentBefore = app.messenger.sentToDart.size
        // The app-switch key is consumed on both events yet sends nothing to Dart.
        assertEquals(true to true, press(KeyEvent.KEYCODE_APP_SWITCH, 400))
        assertEquals(sentBefore, app.messenger.sentToDart.size)
    }

    @Test
    fun volumeKeyGuard() {
        press(KeyEvent.KEYCODE_VOLUME_UP, 100)
        // With the guard off, a volume key sends nothing on the guard channel.
        assertTrue(app.sent("zenvibex/volume_key_guard").isEmpty())

        assertEquals(true, app.call("zenvibex/volume_key_guard", "setGuardEnabled", mapOf("enabled" to true)).value)
        // Once enabled, channel-down is consumed and reported as direction -1 with its key code.
        assertEquals(true to true, press(KeyEvent.KEYCODE_CHANNEL_DOWN, 200))
        assertEquals(
            mapOf("direction" to -1, "keyCode" to KeyEvent.KEYCODE_CHANNEL_DOWN),
            app.sent("zenvibex/volume_key_guard", "onVolumeKey").single().arguments
        )
    }

    @Test
    fun networkStatusAndWifiSettings() {
        val manager = app.activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The shadow connectivity manager reports Wi-Fi, validated capabilities for the active
        // network.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        assertEquals(
            mapOf("connected" to true, "validated" to true, "validationSupported" to true, "transport" to "wifi"),
            app.call("zenvibex/system", "getNetworkStatus").value
        )

        assertEquals(true, app.call("zenvibex/system", "openWifiSettings").value)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
    }

    @Test
    fun requestDefaultHome() {
        // With no other home activity resolvable, the app reports it is already the default.
        assertEquals("already_default", app.call("zenvibex/system", "requestDefaultHome").value)

        val otherHome = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.launcher"
                name = "com.example.launcher.Home"
            }
        }
        shadowOf(app.activity.packageManager).setResolveInfosForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            listOf(otherHome)
        )
        // Once another launcher answers the home intent, the app opens the home settings screen
        // instead.
        assertEquals("selection_opened", app.call("zenvibex/system", "requestDefaultHome").value)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
    }

    @Test
    fun shutdownAndAppVersion() {
        assertEquals(true, app.call("zenvibex/power", "requestShutdown").value)
        val shutdown = shadowOf(app.activity).nextStartedActivity
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", shutdown.action)
        // getBooleanExtra defaults to true here, so the assertion passes only if the app put the
        // confirm extra and set it false.
        assertFalse(shutdown.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true))

        assertEquals(
            mapOf("versionName" to "1.0.0", "versionCode" to "1"),
            app.call("zenvibex/app_info", "getAppVersion").value
        )
    }

    private fun usbDevice(name: String, interfaceClass: Int): UsbDevice {
        val configuration = UsbConfiguration(1, "config", 0, 100)
        // Each fake device exposes a single interface of the given class.
        configuration.setInterfaces(arrayOf(UsbInterface(0, 0, "if", interfaceClass, 0, 0)))
        return UsbDevice.Builder(
            name, 1, 2, 0, 0, 0, "maker", "product", "1.0", arrayOf(configuration), "serial",
            false, false, false, false, interfaceClass == UsbConstants.USB_CLASS_VIDEO
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "serial"
        })
    }

    @Test
    fun usbCameraProbeListsVideoDevices() {
        val usb = shadowOf(app.activity.getSystemService(UsbManager::class.java))
        // Both devices are added with permission granted; only the video-class one should come
        // back.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_VIDEO), true)
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_AUDIO), true)
        assertEquals(
            listOf("/dev/bus/usb/001/002"),
            app.call("zenvibex/usb_camera_probe", "videoDeviceNames").value
        )
    }
}
