/*
 * Serves rewritten YouTube player scripts to WebViews whose user agent reports Chrome below
 * version 70. For each request, intercept returns null to let the WebView load the resource
 * itself, or returns a response holding the refetched script with PRELUDE prepended. The refetch
 * reuses some of the page's headers and is checked for status, JavaScript type, encoding and size
 * before being decoded as UTF-8. Copied response headers drop fields that no longer match the new
 * body, and caching is turned off.
 */
package br.com.zenvibex.player

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream

class KaraokeYoutubeLegacyCompat(userAgent: String) {
    /**
     * Takes the major version after "Chrome/", so "Chrome/66.0.3359" gives 66; a missing or
     * non-numeric token gives null.
     */
    private val major = Regex("""Chrome/(\d+)""").find(userAgent)
        ?.groupValues
        ?.get(1)
        ?.toIntOrNull()
    /**
     * Fixed at construction, so a null major leaves interception off for the instance's whole
     * life.
     */
    private val enabled = major != null && major < 70

    fun intercept(request: WebResourceRequest?): WebResourceResponse? {
        if (!enabled || request?.method != "GET") return null
        val url = request.url
        val path = url.path ?: return null
        // Port -1 means no explicit port, so both the default port and an explicit 443 pass.
        if (url.scheme != "https" || url.host != "www.youtube.com" ||
            url.port != -1 && url.port != 443
        ) return null
        val baseJs = path.startsWith("/s/player/") && path.endsWith("/base.js")
        val embed = path.startsWith("/s/_/ytembeds/_/js/")
        if (!baseJs && !embed) return null

        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url.toString()).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7_000
                readTimeout = 10_000
                // A 3xx reply then fails the 200 check below, and the original request goes ahead
                // unchanged.
                instanceFollowRedirects = false
                // Header names are matched case-insensitively against the WebView request.
                listOf("User-Agent", "Accept", "Accept-Language", "Referer", "Origin")
                    .forEach { name ->
                        request.requestHeaders.entries
                            .firstOrNull { it.key.equals(name, ignoreCase = true) }
                            ?.let { setRequestProperty(name, it.value) }
                    }
                // Asks for an uncompressed body, but gzip is still decoded below if the server
                // sends it.
                setRequestProperty("Accept-Encoding", "identity")
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // Parameters are cut off, so "text/javascript; charset=utf-8" compares as
            // "text/javascript".
            val contentType = connection.contentType
                ?.substringBefore(';')
                ?.trim()
                ?: return null
            if (contentType != "application/javascript" &&
                contentType != "text/javascript" &&
                contentType != "application/x-javascript"
            ) return null
            val compression = connection.contentEncoding
            if (compression != null &&
                !compression.equals("identity", ignoreCase = true) &&
                !compression.equals("gzip", ignoreCase = true)
            ) return null
            // equals on a null String is false, so a missing encoding reads the stream directly.
            val rawStream = if (compression.equals("gzip", ignoreCase = true)) {
                GZIPInputStream(connection.inputStream)
            } else {
                connection.inputStream
            }
            val bytes = rawStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Caps the body at 8 MiB (8,388,608 bytes); returning here still closes the
                    // stream through use and disconnects through finally.
                    if (output.size() + read > 8 * 1024 * 1024) return null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // Without this step a BOM would sit ahead of the prelude, and the regex below, where
            // \s does not match it, would miss the directive.
            val original = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
            // A leading "use strict" directive is repeated ahead of the prelude so it stays first.
            val strict = with(Regex("""^\s*(?:/\*[\s\S]*?\*/\s*|//[^\n]*\n\s*)*["']use strict["']\s*;""")) {
                containsMatchIn(original)
            }
            val script = (if (strict) "\"use strict\";\n" else "") + "$PRELUDE\n$original"

            // Drops the null-named status line, plus length, encoding and checksum headers that
            // the new body would contradict; repeated values are joined with ", ".
            val headers = connection.headerFields
                .filter { (name, value) -> name != null && value != null }
                .filterNot { (name, _) ->
                    name.lowercase(Locale.ROOT) in setOf(
                        "content-length", "content-encoding", "transfer-encoding",
                        "etag", "content-md5", "set-cookie", "cache-control"
                    )
                }
                .mapValues { (_, values) -> values.joinToString(", ") }
                .toMutableMap().apply { put("Cache-Control", "no-store") }
            Log.i("KB_ONLINE_WEB", "[COMPAT] legacy script prepared; Chrome=$major")
            WebResourceResponse(
                contentType,
                "UTF-8",
                HttpURLConnection.HTTP_OK,
                "OK",
                headers,
                java.io.ByteArrayInputStream(script.toByteArray(Charsets.UTF_8))
            )
        } catch (error: Exception) {
            // Any failure returns null, so the WebView loads the original script itself.
            Log.w("KB_ONLINE_WEB", "[COMPAT] original script fallback: ${error.javaClass.simpleName}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        /**
         * Runs once per window because of a flag. It adds queueMicrotask through a resolved
         * Promise when it is missing. If the browser reports AVC support, it makes canPlayType and
         * isTypeSupported reject WebM, VP8, VP9 and AV1. Every 5 seconds it then logs playback
         * statistics without changing playback.
         */
        internal val PRELUDE = """;(function(w) {
  if (w.__kbLegacy) return;
  w.__kbLegacy = true;
  if (typeof w.queueMicrotask !== 'function' && w.Promise) {
    var resolved = w.Promise.resolve();
    w.queueMicrotask = function(callback) {
      if (typeof callback !== 'function') throw new TypeError('Callback required');
      resolved.then(callback).catch(function(error) {
        w.setTimeout(function() { throw error; }, 0);
      });
    };
  }
  var proto = w.HTMLMediaElement && w.HTMLMediaElement.prototype;
  var mse = w.MediaSource;
  var original = proto && proto.canPlayType;
  var originalMse = mse && mse.isTypeSupported;
  if (!original) return;
  var probe = w.document.createElement('video');
  var avc = 'video/mp4; codecs="avc1.42E01E"';
  // Never claim support for something absent from the actual browser.
  if (!original.call(probe, avc) || (originalMse && !originalMse.call(mse, avc))) return;
  function heavy(type) {
    return typeof type === 'string' && /webm|vp0?8|vp0?9|av01/i.test(type);
  }
  proto.canPlayType = function(type) {
    return heavy(type) ? '' : original.apply(this, arguments);
  };
  if (originalMse) {
    mse.isTypeSupported = function(type) {
      return heavy(type) ? false : originalMse.apply(this, arguments);
    };
  }
  if (w.console) w.console.log('[COMPAT] AVC preference active in player frame');
  // Observe actual decoded/dropped frames. Never seek, pause or shift clocks.
  var lastMediaAt = 0;
  w.setInterval(function() {
    try {
      var video = w.document.querySelector('video');
      if (!video || video.paused || video.ended) return;
      var now = Date.now();
      var quality = video.getVideoPlaybackQuality ? video.getVideoPlaybackQuality() : null;
      var decoded = quality ? quality.totalVideoFrames : video.webkitDecodedFrameCount;
      var dropped = quality ? quality.droppedVideoFrames : video.webkitDroppedFrameCount;
      var ahead = 0;
      for (var i = 0; i < video.buffered.length; i++) {
        if (video.buffered.start(i) <= video.currentTime && video.buffered.end(i) >= video.currentTime) {
          ahead = video.buffered.end(i) - video.currentTime;
          break;
        }
      }
      if (w.console) w.console.log('[MEDIA] time=' + video.currentTime.toFixed(2) +
        ' ahead=' + ahead.toFixed(2) + ' ready=' + video.readyState +
        ' decoded=' + decoded + ' dropped=' + dropped +
        ' size=' + video.videoWidth + 'x' + video.videoHeight +
        ' intervalMs=' + (lastMediaAt ? now - lastMediaAt : 0));
      lastMediaAt = now;
    } catch (ignored) {}
  }, 5000);

})(window);"""
    }
}
