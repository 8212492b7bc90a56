/*
 * A single shared object routes Flutter player commands to the currently attached web player view
 * and posts native events back to Flutter. configure sets the channel used by notify. Until
 * configure runs, posted notifications find no channel and send nothing. attach and detach keep
 * track of one active view at a time.
 */
package br.com.zenvibex.player

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object KaraokeOnlineWebPlayerController {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var channel: MethodChannel? = null
    private var activeView: KaraokeOnlineWebPlayerView? = null

    fun configure(methodChannel: MethodChannel) {
        channel = methodChannel
        // The lambda reads activeView each time a call arrives, so a view attached after configure
        // still receives commands.
        methodChannel.setMethodCallHandler { call, result -> handle(activeView, call, result) }
    }

    /** Runs one player command on [view]; a battle view's own channel calls it for that view. */
    fun handle(view: KaraokeOnlineWebPlayerView?, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setPlayback" -> {
                val speed = (call.argument<Number>("speed")?.toDouble() ?: 1.0)
                val pitch = (call.argument<Number>("pitch")?.toDouble() ?: 1.0)
                view?.setPlayback(speed, pitch)
                // Only this command reports whether a view existed. The others answer true even
                // when there is no view.
                result.success(view != null)
            }
            "pause" -> { view?.pauseVideo(); result.success(true) }
            "resume" -> { view?.resumeVideo(); result.success(true) }
            "stop" -> { view?.stopVideo(); result.success(true) }
            "setVolume" -> {
                // Flutter sends 0.0..1.0, the web player expects 0..100
                val volume = (call.argument<Number>("volume")?.toDouble() ?: 1.0)
                // toInt truncates, so 0.35 gives 35 and 0.999 gives 99.
                view?.setVolume((volume * 100).toInt())
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    fun attach(view: KaraokeOnlineWebPlayerView) { activeView = view }

    fun detach(view: KaraokeOnlineWebPlayerView) {
        // The identity check stops an older view that is being detached from clearing a newer view
        // that has already attached.
        if (activeView === view) activeView = null
    }

    fun notifyEnded() = notify("onEnded", null)
    fun notifyError(message: String) = notify("onError", message)
    fun notifyPauseRequested() = notify("onPauseRequested", null)

    private fun notify(method: String, arguments: Any?) {
        // invokeMethod is meant for the main thread, so each notification is posted there whatever
        // thread calls it.
        mainHandler.post { channel?.invokeMethod(method, arguments) }
    }
}
