package br.com.zenvibex.player

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: `mvn -q test -Dtest=LaunchExample`. Starts MainActivity under Robolectric, which
 * reaches configureFlutterEngine through the Flutter stand-in, then plays the Dart side for one call.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun start() {
        val app = AppDriver()
        val reply = app.call("zenvibex/app_info", "getAppVersion")
        println("getAppVersion -> ${reply.value ?: "${reply.errorCode}: ${reply.errorMessage}"}")
        println("channels: ${app.messenger.channels.sorted().joinToString()}")
        println("view types: ${app.engine.platformViewsController.registry.viewTypes.sorted().joinToString()}")
    }
}
