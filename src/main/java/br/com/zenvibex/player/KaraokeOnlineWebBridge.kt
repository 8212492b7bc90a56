/*
 * Exposes callbacks for the page's JavaScript in a WebView and turns each one into a named event
 * passed to the injected event function. Diagnostics only go to the log.
 */
package br.com.zenvibex.player

import android.util.Log
import android.webkit.JavascriptInterface

internal class KaraokeOnlineWebBridge(
    private val event: (String, Any?) -> Unit
) {
    @JavascriptInterface
    fun onDiagnostics(message: String?) {
        Log.i("KB_ONLINE_WEB", message.orEmpty())
    }

    @JavascriptInterface
    fun onReady() = event("onReady", null)

    @JavascriptInterface
    fun onProgress(position: Double, duration: Double, state: Int) {
        // Converts seconds to milliseconds and truncates the result, so 12.3456 s becomes 12345
        // ms.
        event("onProgress", mapOf(
            "position_ms" to (position * 1000.0).toLong(),
            "duration_ms" to (duration * 1000.0).toLong(),
            "state" to state
        ))
    }

    @JavascriptInterface
    fun onEnded() = event("onEnded", null)

    @JavascriptInterface
    fun onError(message: String?) {
        // A null message is replaced by fixed fallback text, so onError always carries a string.
        event("onError", message ?: "Falha ao carregar música do YouTube")
    }
}
