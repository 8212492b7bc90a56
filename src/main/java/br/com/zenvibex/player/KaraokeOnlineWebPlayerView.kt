package br.com.zenvibex.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONObject

/**
 * WebView that plays one YouTube video in an embed page of its own. Outside battle mode it is the
 * view that KaraokeOnlineWebPlayerController drives; in battle mode it keeps to its own channel.
 */
class KaraokeOnlineWebPlayerView(
    context: Context,
    videoId: String,
    private val battleChannel: MethodChannel?
) : PlatformView {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val webView: WebView = WebView(context)
    @Volatile private var pausedByApp = false
    @Volatile private var lastState = -1

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        val compat = KaraokeYoutubeLegacyCompat(webView.settings.userAgentString.orEmpty())
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? = compat.intercept(request)
        }
        webView.addJavascriptInterface(KaraokeOnlineWebBridge(PlayerEventReference(this)), BRIDGE)
        webView.loadDataWithBaseURL(
            "https://www.youtube.com",
            page(JSONObject.quote(videoId)),
            "text/html",
            "UTF-8",
            null
        )
        if (battleChannel == null) {
            KaraokeOnlineWebPlayerController.attach(this)
        } else {
            battleChannel.setMethodCallHandler { call, result ->
                KaraokeOnlineWebPlayerController.handle(this, call, result)
            }
        }
    }

    override fun getView(): View = webView

    fun setPlayback(speed: Double, pitch: Double) = command("kbSetPlayback($speed, $pitch)")

    fun pauseVideo() {
        pausedByApp = true
        command("kbPause()")
    }

    fun resumeVideo() {
        pausedByApp = false
        command("kbResume()")
    }

    fun stopVideo() {
        pausedByApp = true
        command("kbStop()")
    }

    fun setVolume(volume: Int) = command("kbVolume($volume)")

    private fun command(script: String) = webView.evaluateJavascript(script, null)

    /** Called by the page through KaraokeOnlineWebBridge, on the bridge's thread. */
    fun playerEvent(event: String, data: Any?) {
        val battle = battleChannel
        if (battle != null) {
            mainHandler.post { battle.invokeMethod(event, data) }
            return
        }
        when (event) {
            "onEnded" -> KaraokeOnlineWebPlayerController.notifyEnded()
            "onError" -> KaraokeOnlineWebPlayerController.notifyError(data.toString())
            "onProgress" -> {
                val state = ((data as? Map<*, *>)?.get("state") as? Number)?.toInt() ?: -1
                // The page reports a pause that the app did not ask for (its own controls, or the
                // player pausing itself) once, when the state turns to paused. The app's own pause
                // hides that pause alone.
                if (state == STATE_PAUSED && lastState != STATE_PAUSED) {
                    if (!pausedByApp) KaraokeOnlineWebPlayerController.notifyPauseRequested()
                    pausedByApp = false
                }
                lastState = state
            }
        }
    }

    override fun dispose() {
        if (battleChannel == null) {
            KaraokeOnlineWebPlayerController.detach(this)
        } else {
            battleChannel.setMethodCallHandler(null)
        }
        stopVideo()
        webView.removeJavascriptInterface(BRIDGE)
        webView.destroy()
    }

    private companion object {
        const val BRIDGE = "ZenviBexBridge"
        // YouTube's player state for a paused video.
        const val STATE_PAUSED = 2

        /**
         * The embed page: the YouTube IFrame API player, reporting to the bridge and running the
         * kb* commands. The embedded player can only change the media rate, so the page applies
         * pitch through it: the rate is speed x pitch (pitch 1.06 at speed 1.0 plays at 1.06).
         * Commands sent before the player is ready are kept and applied in onReady.
         */
        fun page(quotedVideoId: String) = """<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width, initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}#player{width:100%;height:100%}</style>
</head><body><div id="player"></div>
<script>
var bridge = window.$BRIDGE, player = null, ready = false, rate = 1, volume = null, playing = true;
function report() {
  if (ready) bridge.onProgress(player.getCurrentTime() || 0, player.getDuration() || 0, player.getPlayerState());
}
function applyVolume() { if (volume !== null) { player.unMute(); player.setVolume(volume); } }
function kbSetPlayback(speed, pitch) { rate = speed * pitch; if (ready) player.setPlaybackRate(rate); }
function kbPause() { playing = false; if (ready) player.pauseVideo(); }
function kbResume() { playing = true; if (ready) player.playVideo(); }
function kbStop() { playing = false; if (ready) player.stopVideo(); }
function kbVolume(value) { volume = value; if (ready) applyVolume(); }
function onYouTubeIframeAPIReady() {
  player = new YT.Player('player', {
    width: '100%', height: '100%', videoId: $quotedVideoId,
    playerVars: { controls: 0, playsinline: 1, rel: 0, fs: 0, disablekb: 1 },
    events: {
      onReady: function() {
        ready = true;
        bridge.onReady();
        player.setPlaybackRate(rate);
        applyVolume();
        if (playing) player.playVideo();
        setInterval(function() { if (player.getPlayerState() === YT.PlayerState.PLAYING) report(); }, 500);
      },
      onStateChange: function(e) {
        if (e.data === YT.PlayerState.ENDED) bridge.onEnded(); else report();
      },
      onError: function(e) { bridge.onError('YouTube error ' + e.data); }
    }
  });
}
window.onerror = function(message) { bridge.onDiagnostics(String(message)); };
</script>
<script src="https://www.youtube.com/iframe_api" onerror="bridge.onError(null)"></script>
</body></html>"""
    }
}
