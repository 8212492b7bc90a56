package br.com.zenvibex.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersChannelsAndViewTypes() {
        val app = AppDriver()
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
        assertNotNull(KaraokeHostControlReceiver.methodChannel)
        val version = app.call("zenvibex/app_info", "getAppVersion").value
        assertEquals(mapOf("versionName" to "1.0.0", "versionCode" to "1"), version)
    }
}
