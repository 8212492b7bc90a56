package br.com.zenvibex.player

import android.app.DownloadManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import java.time.Duration

/** Starts the app as Android does and plays the Dart side on the stand-in engine's messenger. */
class AppDriver {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val engine = activity.flutterEngine!!
    val messenger: BinaryMessenger = engine.dartExecutor.binaryMessenger

    /** Calls [method] on [channel] and waits, running the main looper, until the app answers. */
    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
        val reply = messenger.callFromDart(channel, method, arguments)
        waitFor { reply.done }
        return reply
    }

    /** Plays the download service: waits for the app's one request and returns its shadow. */
    fun awaitDownload(): ShadowDownloadManager.ShadowRequest {
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        waitFor { downloads.requestCount == 1 }
        return (0L..9L).firstNotNullOf { downloads.getRequest(it) }.let { shadowOf(it) }
    }

    /** What the app sent to the Dart side on [channel], in order. */
    fun sent(channel: String, method: String? = null) =
        messenger.sentToDart.filter { it.channel == channel && (method == null || it.method == method) }
}

/** Runs the main looper in small steps until [condition] holds, or fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}
