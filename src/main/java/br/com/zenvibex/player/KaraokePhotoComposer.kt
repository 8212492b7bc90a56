/*
 * Builds a 1080x1920 karaoke souvenir JPEG from a photo and overlay data sent over a Flutter
 * method channel. A "compose" call is handed to one background thread, which decodes, orients and
 * center-crops the photo into a fixed window. That thread then draws a border asset over it, adds
 * phrase, score, stars, singer, reactions and song title, and encodes the result. The reply, bytes
 * or error, is posted to the main looper. The decoded border is kept in a field between calls, and
 * compose calls the drawing helpers in a fixed order so that later layers land on top.
 */
package br.com.zenvibex.player

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ExifInterface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// Monta a foto com a moldura em uma thread de fundo e devolve o JPEG pelo canal.
object KaraokePhotoComposer {
    /**
     * A single thread runs compositions one after another, so cachedBorder is only read and
     * written from this thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only after the decoded border passes the 1080x1920 check; later calls skip the asset
     * read.
     */
    private var cachedBorder: Bitmap? = null

    /**
     * borderKey is the asset path opened through AssetManager; call this once to register the
     * handler.
     */
    fun configure(
        messenger: BinaryMessenger,
        assets: AssetManager,
        borderKey: String,
    ) {
        MethodChannel(messenger, "zenvibex/photo_composer").setMethodCallHandler { call, result ->
            if (call.method != "compose") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            @Suppress("UNCHECKED_CAST")
            val args = call.arguments as? Map<String, Any?>
            if (args == null) {
                result.error("PHOTO_ARGUMENTS", "Argumentos ausentes", null)
                return@setMethodCallHandler
            }
            // Any Exception from compose, including require and check failures, is logged and
            // returned as PHOTO_COMPOSE with its message.
            worker.execute {
                try {
                    val bytes = compose(args, assets, borderKey)
                    main.post { result.success(bytes) }
                } catch (error: Exception) {
                    Log.e("KB_PHOTO", "Montagem falhou", error)
                    main.post { result.error("PHOTO_COMPOSE", error.message, null) }
                }
            }
        }
    }

    private fun compose(
        args: Map<String, Any?>,
        assets: AssetManager,
        borderKey: String,
    ): ByteArray {
        val startedAt = SystemClock.elapsedRealtime()
        val photoPath = args["photoPath"] as? String
            ?: throw IllegalStateException("Foto ausente")
        // If decoding yields null it throws; if the size check fails, nothing is cached and the
        // next call decodes the asset again.
        val border = cachedBorder ?: assets.open(borderKey).use {
            BitmapFactory.decodeStream(it)
        } ?: throw IllegalStateException("Moldura inválida")
        require(border.width == 1080 && border.height == 1920)
        cachedBorder = border

        // Reads only the dimensions; an unreadable file leaves them at zero or below, which is
        // rejected next.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photoPath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("Foto inválida")
        }
        // Maior potência de 2 que mantém o lado maior com pelo menos 1920 px.
        val maxSide = max(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Example: maxSide 8000 gives 8000/2=4000 then 8000/4=2000, both at least 1920, so sample
        // becomes 4; 8000/8=1000 stops the loop, decoding about 2000 px. Photos under 3840 px keep
        // sample 1.
        while ((maxSide / (sample * 2)) >= 1920) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val original = BitmapFactory.decodeFile(photoPath, options)
            ?: throw IllegalStateException("Não foi possível ler a foto")
        var source = original
        val canvasBitmap = Bitmap.createBitmap(
            1080,
            1920,
            Bitmap.Config.ARGB_8888,
        )
        // Held apart from original so the finally block can recycle each bitmap once.
        var rotated: Bitmap? = null
        try {
            // BitmapFactory does not apply EXIF orientation, so it is read from the file and
            // turned into a matrix.
            val orientation = ExifInterface(photoPath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
            val exifMatrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> exifMatrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> exifMatrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> exifMatrix.setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> exifMatrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> exifMatrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    exifMatrix.setRotate(90f)
                    exifMatrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    exifMatrix.setRotate(-90f)
                    exifMatrix.postScale(-1f, 1f)
                }
            }
            // Extra user turns of 90 degrees are applied after the EXIF correction; Kotlin's %
            // keeps the sign, so -1 rotates -90 and 5 rotates 90.
            val extraQuarterTurns = ((args["rotation"] as? Number)?.toInt() ?: 0) % 4
            exifMatrix.postRotate(extraQuarterTurns * 90f)
            // An identity matrix means no copy is made and the decoded bitmap is drawn as is.
            if (!exifMatrix.isIdentity) {
                rotated = Bitmap.createBitmap(
                    source,
                    0,
                    0,
                    source.width,
                    source.height,
                    exifMatrix,
                    true,
                )
                source = rotated
            }

            val canvas = Canvas(canvasBitmap)
            // This fill shows wherever neither the photo nor the border covers the canvas.
            canvas.drawColor(Color.rgb(11, 7, 24))
            val target = RectF(155f, 340f, 926f, 1462f)
            val targetRatio = target.width() / target.height()
            // Center-crop to the window ratio 771/1122, about 0.687. Example: 2000x1500 gives
            // visibleWidth min(2000, 1031)=1031 and visibleHeight min(1500, 2910)=1500, so
            // left=484 and top=0.
            val visibleWidth = min(source.width, (source.height * targetRatio).roundToInt())
            val visibleHeight = min(source.height, (source.width / targetRatio).roundToInt())
            val left = (source.width - visibleWidth) / 2
            val top = (source.height - visibleHeight) / 2
            canvas.drawBitmap(
                source,
                Rect(left, top, left + visibleWidth, top + visibleHeight),
                target,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            // Drawn after the photo so the border's opaque parts cover the photo edges; all text
            // is drawn afterwards, on top.
            canvas.drawBitmap(border, 0f, 0f, null)
            val afterDraw = SystemClock.elapsedRealtime()

            fitText(
                canvas,
                text(args, "phrase"),
                RectF(242f, 184f, 836f, 348f),
                48f,
                3,
            )
            // Any value is stringified; a missing score shows "0".
            fitText(
                canvas,
                (args["score"] ?: 0).toString(),
                RectF(572f, 1606f, 717f, 1679f),
                82f,
                1,
            )
            // Clamped to 0..5; star centers sit 50.5 px apart from x=778, so the fifth is at 980.
            repeat(((args["stars"] as? Number)?.toInt() ?: 0).coerceIn(0, 5)) { index ->
                drawStar(canvas, 778f + index * 50.5f, 1643f)
            }
            fitText(
                canvas,
                text(args, "singer"),
                RectF(560f, 1791f, 930f, 1840f),
                43f,
                1,
                Layout.Alignment.ALIGN_NORMAL,
            )

            // Keeps only positive counts and orders them highest first; the stable sort keeps map
            // order for ties, and a missing map gives an empty list.
            val reactions = (args["reactions"] as? Map<*, *>)
                ?.mapNotNull { (key, value) ->
                    ((value as? Number)?.toInt() ?: 0).takeIf { it > 0 }?.let { key.toString() to it }
                }
                ?.sortedByDescending { it.second }
                .orEmpty()
            if (reactions.isNotEmpty()) {
                val emojis = mapOf(
                    "clap" to "👏", "fire" to "🔥", "heart" to "\u2764\ufe0f",
                    "wow" to "😮", "laugh" to "😂", "vomit" to "🤢",
                    "devil" to "😈",
                )
                val reactionText = reactions.joinToString("   ") { (key, count) ->
                    val emoji = emojis[key] ?: "🎤"
                    // Example: clap=2 gives two claps, fire=7 gives the fire emoji followed by ×7;
                    // unknown keys use the microphone.
                    if (count <= 3) emoji.repeat(count) else "$emoji ×$count"
                }
                // The reactions pill appears only when some count is positive, while the song pill
                // below is always drawn.
                drawPill(canvas, RectF(176f, 1296f, 907f, 1360f), Color.rgb(174, 98, 255))
                fitText(canvas, reactionText, RectF(192f, 1303f, 891f, 1353f), 32f, 2)
            }
            drawPill(canvas, RectF(176f, 1372f, 907f, 1450f), Color.rgb(0, 219, 255))
            fitText(
                canvas,
                text(args, "song").ifBlank { "ZenviBex" },
                RectF(194f, 1379f, 889f, 1443f),
                36f,
                2,
            )
            val afterText = SystemClock.elapsedRealtime()

            val output = ByteArrayOutputStream(512 * 1024)
            // check throws IllegalStateException when encoding fails, which is reported through
            // the error reply.
            check(canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 88, output))
            Log.i(
                "KB_PHOTO",
                "[PERF] leitura/desenho=${afterDraw - startedAt}ms " +
                    "texto=${afterText - afterDraw}ms jpeg=" +
                    "${SystemClock.elapsedRealtime() - afterText}ms " +
                    "total=${SystemClock.elapsedRealtime() - startedAt}ms " +
                    "bytes=${output.size()}",
            )
            return output.toByteArray()
        } finally {
            // Runs on success and failure; the JPEG bytes were already copied out, and the cached
            // border is left intact.
            canvasBitmap.recycle()
            rotated?.takeIf { it !== original }?.recycle()
            original.recycle()
        }
    }

    private fun text(args: Map<String, Any?>, key: String): String {
        // Collapses whitespace runs, newlines included, to single spaces; missing or non-string
        // values become empty.
        return (args[key] as? String).orEmpty().replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Shrinks the font 1 px at a time from maxSize until the text fits both maxLines and the box
     * height. At 12 px or below it stops shrinking and falls back to one ellipsized line. The text
     * is always clipped to the box and vertically centered. From 48 px that is at most 37 layouts.
     */
    private fun fitText(
        canvas: Canvas,
        value: String,
        box: RectF,
        maxSize: Float,
        maxLines: Int,
        alignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
    ) {
        if (value.isEmpty()) return
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            textSize = maxSize
        }
        while (true) {
            val layout = StaticLayout(
                value,
                paint,
                box.width().toInt(),
                alignment,
                1.06f,
                0f,
                false,
            )
            if ((layout.lineCount <= maxLines && layout.height <= box.height()) || paint.textSize <= 12f) {
                val drawableLayout = if (layout.lineCount <= maxLines &&
                    layout.height <= box.height()
                ) {
                    layout
                } else {
                    // TextUtils.ellipsize cuts the text to one line at the box width, so an
                    // overlong value ends in an ellipsis instead of overflowing.
                    StaticLayout(
                        TextUtils.ellipsize(
                            value,
                            paint,
                            box.width(),
                            TextUtils.TruncateAt.END,
                        ),
                        paint,
                        box.width().toInt(),
                        alignment,
                        1f,
                        0f,
                        false,
                    )
                }
                canvas.save()
                // Clipping keeps a layout taller than the box from spilling onto neighbouring art.
                canvas.clipRect(box)
                // The offset centers the layout vertically; it goes negative when the layout is
                // taller, and the clip trims both ends.
                canvas.translate(box.left, box.top + (box.height() - drawableLayout.height) / 2f)
                drawableLayout.draw(canvas)
                canvas.restore()
                return
            }
            paint.textSize -= 1f
        }
    }

    /**
     * Fills a translucent dark rounded box, then strokes the same shape in the outline color with
     * 2 px width.
     */
    private fun drawPill(canvas: Canvas, box: RectF, outline: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.argb(220, 16, 6, 32)
        canvas.drawRoundRect(box, 16f, 16f, paint)
        paint.color = outline
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        canvas.drawRoundRect(box, 16f, 16f, paint)
    }

    private fun drawStar(canvas: Canvas, cx: Float, cy: Float) {
        val path = Path()
        // Ten points 36 degrees apart, starting straight up, alternate between outer radius 19.5
        // and inner radius 9.3 to trace a five-pointed star.
        for (index in 0 until 10) {
            val angle = -Math.PI / 2 + index * Math.PI / 5
            val radius = if (index % 2 == 0) 19.5 else 9.3
            val x = cx + (cos(angle) * radius).toFloat()
            val y = cy + (sin(angle) * radius).toFloat()
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.rgb(255, 216, 92)
        canvas.drawPath(path, paint)
    }
}
