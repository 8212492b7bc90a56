package br.com.zenvibex.player

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.flutter.plugin.platform.PlatformView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

@RunWith(RobolectricTestRunner::class)
class OnlineWebPlayerTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own driver and its
     * own record of sent calls.
     */
    private val app = AppDriver()
    private val channel = "zenvibex/online_web_player"

    /**
     * The arguments reach the registered factory as they are; an unregistered view type throws
     * IllegalArgumentException.
     */
    private fun createView(viewId: Int, args: Map<String, Any?>): PlatformView =
        app.engine.platformViewsController.registry.createView(
            app.activity, "zenvibex/online_web_player_view", viewId, args
        )

    /**
     * Fails with ClassCastException if the platform view is not backed by a WebView.
     */
    private fun web(view: PlatformView) = shadowOf(view.getView() as WebView)

    /**
     * Looks up the object the app added under this JavaScript name, so a renamed interface makes
     * every bridge test fail here.
     */
    private fun bridge(view: PlatformView) =
        web(view).getJavascriptInterface("ZenviBexBridge") as KaraokeOnlineWebBridge

    /**
     * Pairs are compared as whole lists, which checks both the content and the send order of
     * events.
     */
    private fun events(name: String) = app.sent(name).map { it.method to it.arguments }

    @Test
    fun commandsReachThePage() {
        val playback = mapOf("speed" to 1.1, "pitch" to 0.9)
        // With no view created yet, a command answers false instead of an error.
        assertEquals(false, app.call(channel, "setPlayback", playback).value)

        val view = createView(1, mapOf("videoId" to "abc123XYZ_-"))
        // The videoId is embedded as a quoted string in the HTML the view loads with a base URL.
        assertTrue(web(view).lastLoadDataWithBaseURL.data.contains("videoId: \"abc123XYZ_-\""))
        assertTrue(web(view).webViewClient != null)

        assertEquals(true, app.call(channel, "setPlayback", playback).value)
        assertEquals("kbSetPlayback(1.1, 0.9)", web(view).lastEvaluatedJavascript)
        assertEquals(true, app.call(channel, "setVolume", mapOf("volume" to 0.755)).value)
        // A volume of 0.755 must come out as the integer 75, not 76.
        assertEquals("kbVolume(75)", web(view).lastEvaluatedJavascript)
        for ((method, script) in listOf("pause" to "kbPause()", "resume" to "kbResume()", "stop" to "kbStop()")) {
            assertEquals(true, app.call(channel, method).value)
            assertEquals(script, web(view).lastEvaluatedJavascript)
        }

        // Disposing the view must detach it from the channel, so commands answer false again as at
        // the start.
        view.dispose()
        assertEquals(false, app.call(channel, "setPlayback", playback).value)
    }

    @Test
    fun pageEventsReachDart() {
        val view = createView(2, mapOf("videoId" to "v1"))
        val bridge = bridge(view)
        bridge.onEnded()
        // A null error message is replaced by the fixed Portuguese message, while a non-null one
        // is passed on as it is.
        bridge.onError(null)
        bridge.onError("YouTube error 150")
        // Eight progress reports, interleaved with a resume and a pause from Dart, must yield
        // exactly two onPauseRequested and no onProgress on the main channel.
        bridge.onProgress(12.0, 200.0, 1)
        bridge.onProgress(12.5, 200.0, 2)
        app.call(channel, "resume")
        bridge.onProgress(13.0, 200.0, 1)
        app.call(channel, "pause")
        bridge.onProgress(13.5, 200.0, 2)
        bridge.onProgress(13.5, 200.0, 1)
        bridge.onProgress(14.0, 200.0, 2)
        bridge.onProgress(14.0, 200.0, 2)
        // Runs any work posted to the main looper before the sent calls are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            listOf(
                "onEnded" to null,
                "onError" to "Falha ao carregar música do YouTube",
                "onError" to "YouTube error 150",
                "onPauseRequested" to null,
                "onPauseRequested" to null
            ),
            events(channel)
        )
        view.dispose()
    }

    @Test
    fun battleViewKeepsToItsOwnChannel() {
        val main = createView(3, mapOf("videoId" to "main"))
        // The battle flag routes the view to a channel named after its view id, 7 here, instead of
        // the shared channel.
        val battle = createView(7, mapOf("videoId" to "rival", "battle" to true))
        val battleChannel = "zenvibex/battle_web_player/7"

        assertEquals(true, app.call(battleChannel, "setVolume", mapOf("volume" to 0.5)).value)
        assertEquals("kbVolume(50)", web(battle).lastEvaluatedJavascript)
        // Isolation goes both ways: battle commands leave the main page untouched, and main
        // commands leave the battle page untouched.
        assertNull(web(main).lastEvaluatedJavascript)
        app.call(channel, "pause")
        assertEquals("kbPause()", web(main).lastEvaluatedJavascript)
        assertEquals("kbVolume(50)", web(battle).lastEvaluatedJavascript)

        bridge(battle).onReady()
        // Seconds become milliseconds as Long: 1.5 gives 1500 and 10.0 gives 10000, while the
        // state is passed on unchanged.
        bridge(battle).onProgress(1.5, 10.0, 2)
        bridge(battle).onEnded()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(
                "onReady" to null,
                "onProgress" to mapOf<String, Any>("position_ms" to 1500L, "duration_ms" to 10000L, "state" to 2),
                "onEnded" to null
            ),
            events(battleChannel)
        )
        assertTrue(events(channel).isEmpty())

        battle.dispose()
        // Once the battle view is disposed its channel has no handler, so the messenger answers
        // notImplemented.
        assertTrue(app.call(battleChannel, "pause").notImplemented)
        // The main channel keeps working after the battle view goes away, even with no arguments.
        assertEquals(true, app.call(channel, "setPlayback").value)
        main.dispose()
    }

    /**
     * Only the URL and the method vary between cases; the request carries a fixed User-Agent
     * header.
     */
    private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = mapOf("User-Agent" to "old")
    }

    @Test
    fun legacyCompatRewritesPlayerScriptsForOldWebViews() {
        val original = "/* player */\n'use strict';\nvar player = 1;"
        serveYoutube(original)
        val script = "https://www.youtube.com/s/player/0123abcd/player_ias.vflset/en_US/base.js"
        val chrome69 = KaraokeYoutubeLegacyCompat("Mozilla/5.0 (Linux; Android 9) Chrome/69.0.3497.100 Mobile")

        val response = chrome69.intercept(request(script))!!
        val body = response.data.readBytes().toString(Charsets.UTF_8)
        // The single-quoted directive is restated as a double-quoted one at the very top, followed
        // by PRELUDE, followed by the untouched original script.
        assertEquals("\"use strict\";\n${KaraokeYoutubeLegacyCompat.PRELUDE}\n$original", body)
        assertEquals("text/javascript", response.mimeType)
        val headers = response.responseHeaders.keys.map { it.lowercase() }
        assertTrue(headers.contains("x-served-by"))
        // The body length changes after rewriting, so Content-Length is dropped along with ETag
        // and Set-Cookie, while other headers such as X-Served-By pass through.
        assertFalse(headers.any { it in setOf("content-length", "etag", "set-cookie") })
        assertEquals("no-store", response.responseHeaders["Cache-Control"])

        assertNull(KaraokeYoutubeLegacyCompat("Chrome/120.0.6099.0").intercept(request(script)))
        assertNull(chrome69.intercept(request(script, "POST")))
        assertNull(chrome69.intercept(request("https://cdn.example/s/player/1/base.js")))
    }

    companion object {
        @Volatile private var youtubeScript = ""
        private var installed = false

        /** Serves [script] for every https request to www.youtube.com; no other host is reached. */
        @Synchronized
        fun serveYoutube(script: String) {
            // The script is updated before the guard, so later calls change what is served while
            // the factory stays installed.
            youtubeScript = script
            if (installed) return
            installed = true
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") return@setURLStreamHandlerFactory null
                object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection {
                        if (url.host != "www.youtube.com") throw IOException("No network in tests: $url")
                        return ScriptConnection(url)
                    }
                }
            }
        }
    }

    private class ScriptConnection(url: URL) : HttpURLConnection(url) {
        /**
         * The body is captured when the connection is built, so a later serveYoutube call does not
         * affect an open connection.
         */
        private val body = youtubeScript.toByteArray()
        private val headers = mapOf(
            "Content-Type" to listOf("text/javascript; charset=utf-8"),
            "Content-Length" to listOf(body.size.toString()),
            "ETag" to listOf("\"abc\""),
            "Set-Cookie" to listOf("a=b"),
            "X-Served-By" to listOf("test")
        )

        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getResponseCode() = 200
        override fun getHeaderFields() = headers
        /**
         * Header names match case-insensitively, and only the first value is returned.
         */
        override fun getHeaderField(name: String?) =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.first()
        override fun getInputStream() = ByteArrayInputStream(body)
    }
}
