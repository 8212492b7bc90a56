/*
 * Plays karaoke media through one shared ExoPlayer that Flutter drives over a MethodChannel, with
 * end and error events sent back on the same channel. configure must run first, because play and
 * the player rebuild both need the stored application context. The source, headers, media type,
 * speed, pitch and volume are kept in fields so that a pitch change can rebuild the player and
 * reload the same song at the same position. Speed and pitch calls are debounced on the
 * main-looper handler with a 1.2 s minimum gap. Events from a discarded player are ignored for 3.5
 * s after a rebuild.
 */
package br.com.zenvibex.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Process-wide singleton that owns one ExoPlayer and shares it with the registered TextureViews
 * and with the Flutter channel. The player has one video output, so the last view attached shows
 * the video.
 */
object KaraokeNativePlayerController {
    /**
     * Set by configure. While it is null, play and hardRecreatePlayerAtPosition throw
     * IllegalStateException.
     */
    private var appContext: Context? = null
    private var player: ExoPlayer? = null
    private var channel: MethodChannel? = null
    /**
     * Last clamped values. When setPlayback or setVolume calls omit an argument, they fall back to
     * these.
     */
    private var currentSpeed: Float = 1f
    private var currentPitch: Float = 1f
    private var currentVolume: Float = 1f

    /**
     * A blank value means there is no song to reload, so hardRecreatePlayerAtPosition only sets
     * parameters on the existing or a new player.
     */
    private var currentSource: String = ""
    private var currentIsUrl: Boolean = false
    private var currentHeaders: Map<String, String> = emptyMap()
    private var currentMediaType: String = "progressive"
    /**
     * Debounced playback changes and the post-rebuild retry both run on the main thread through
     * this handler.
     */
    private val playbackHandler = Handler(Looper.getMainLooper())
    /**
     * At most one queued apply. setPlayback, the rebuild, stop and release cancel it before doing
     * anything else.
     */
    private var pendingPlaybackApply: Runnable? = null
    /**
     * Starts at 0, so the first setPlayback finds a large elapsed time and runs with no delay.
     */
    private var lastPlaybackApplyAt: Long = 0L

    /**
     * Only events from a player that is no longer the current `player` are dropped before this
     * time.
     */
    private var suppressEndedUntilMs: Long = 0L
    /**
     * Reset to 0 by play and set at the first STATE_READY after that, so a later READY after
     * buffering does not move it.
     */
    private var playbackStartedAtMs: Long = 0L
    private val activeTextureViews = mutableSetOf<TextureView>()

    /**
     * Creating the player on first registration means a view can exist before any play call.
     */
    fun registerTextureView(textureView: TextureView, context: Context) {
        activeTextureViews.add(textureView)
        val exo = getOrCreatePlayer(context)
        attachPlayerToActiveViews(exo)
    }

    /**
     * The player is not stopped. Only this view stops being an output, and playback continues with
     * no view.
     */
    fun unregisterTextureView(textureView: TextureView) {
        activeTextureViews.remove(textureView)
        try {
            player?.clearVideoTextureView(textureView)
        } catch (_: Exception) {
        }
    }

    private fun attachPlayerToActiveViews(exo: ExoPlayer) {
        // Iterates over a copy of the set. Each view replaces the one before it as the video output,
        // so the last registered view that attaches shows the video; a view that fails is skipped.
        activeTextureViews.toList().forEach { textureView ->
            try {
                exo.setVideoTextureView(textureView)
            } catch (_: Exception) {
                // Não deixa uma view antiga derrubar a reprodução.
            }
        }
    }

    /**
     * Each method replies true on success, or an error code carrying the exception message. pause
     * and resume with no player yet do nothing and still reply true.
     */
    fun configure(context: Context, methodChannel: MethodChannel) {
        appContext = context.applicationContext
        channel = methodChannel
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "play" -> {
                    try {
                        // play falls back to 1.0 for missing speed, pitch and volume. setPlayback
                        // and setVolume instead keep the current values.
                        val source = call.argument<String>("source") ?: ""
                        val isUrl = call.argument<Boolean>("isUrl") ?: false
                        val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
                        val mediaType = call.argument<String>("mediaType") ?: "progressive"
                        val speed = (call.argument<Double>("speed") ?: 1.0).toFloat()
                        val pitch = (call.argument<Double>("pitch") ?: 1.0).toFloat()
                        val volume = (call.argument<Double>("volume") ?: 1.0).toFloat()
                        play(source, isUrl, headers, mediaType, speed, pitch, volume)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("NATIVE_PLAY_ERROR", e.message, null)
                    }
                }
                "pause" -> {
                    try {
                        player?.pause()
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("NATIVE_PAUSE_ERROR", e.message, null)
                    }
                }
                "resume" -> {
                    try {
                        player?.play()
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("NATIVE_RESUME_ERROR", e.message, null)
                    }
                }
                "stop" -> {
                    try {
                        stop()
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("NATIVE_STOP_ERROR", e.message, null)
                    }
                }
                "setPlayback" -> {
                    try {
                        val speed = (call.argument<Double>("speed") ?: currentSpeed.toDouble()).toFloat()
                        val pitch = (call.argument<Double>("pitch") ?: currentPitch.toDouble()).toFloat()
                        setPlayback(speed, pitch)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("NATIVE_PLAYBACK_ERROR", e.message, null)
                    }
                }
                "setVolume" -> {
                    try {
                        val volume = (call.argument<Double>("volume") ?: currentVolume.toDouble()).toFloat()
                        setVolume(volume)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("NATIVE_VOLUME_ERROR", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * An existing player is reattached to the views and returned. Otherwise a new player is built
     * whose listener captures `created`, so each event can be checked against the player that is
     * current now.
     */
    fun getOrCreatePlayer(context: Context): ExoPlayer {
        val existing = player
        if (existing != null) {
            attachPlayerToActiveViews(existing)
            return existing
        }

        val created = ExoPlayer.Builder(context.applicationContext).build()
        created.repeatMode = Player.REPEAT_MODE_OFF
        created.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY && playbackStartedAtMs == 0L) {
                    playbackStartedAtMs = System.currentTimeMillis()
                }

                if (playbackState == Player.STATE_ENDED) {
                    val now = System.currentTimeMillis()
                    val isCurrentPlayer = player === created

                    // Durante troca forçada do player para destravar o tom,
                    // o ExoPlayer antigo pode emitir STATE_ENDED enquanto está sendo
                    // parado/liberado; esse evento é ignorado.
                    if (!isCurrentPlayer && now < suppressEndedUntilMs) {
                        return
                    }

                    // These are read from the current `player`, not from `created`. An unknown
                    // duration is negative, so only the elapsed or position tests can then flag
                    // the end.
                    val duration = player?.duration ?: 0L
                    val position = player?.currentPosition ?: 0L
                    val elapsed = if (playbackStartedAtMs > 0L) now - playbackStartedAtMs else 0L
                    // Example: a URL stream is READY and then ENDED 3 s later at position 3000, so
                    // 3000 < 5000 and it is reported as an error. A URL ending at position 200000
                    // after 200 s gives onEnded. Local files never take this branch. If READY
                    // never came, elapsed is 0, so a short URL end counts as suspicious.
                    val isSuspiciousOnlineEnd =
                        currentIsUrl &&
                        ((duration in 1L until 15_000L) || elapsed < 5_000L) &&
                        position < 15_000L

                    if (isSuspiciousOnlineEnd) {
                        // Um fim curto de stream online é reportado como erro,
                        // não como "música terminada".
                        channel?.invokeMethod(
                            "onError",
                            "Stream online encerrou curto demais: duration=$duration position=$position elapsed=$elapsed"
                        )
                    } else {
                        channel?.invokeMethod("onEnded", null)
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val now = System.currentTimeMillis()
                val isCurrentPlayer = player === created
                if (!isCurrentPlayer && now < suppressEndedUntilMs) {
                    return
                }
                // If the exception has no message, errorCodeName is sent.
                channel?.invokeMethod("onError", error.message ?: error.errorCodeName)
            }
        })
        // The player is assigned only after the listener is added, so a new player is never
        // current without its listener.
        player = created
        attachPlayerToActiveViews(created)
        return created
    }

    /**
     * play does not go through setPlayback, so it never debounces, never rebuilds the player for a
     * pitch change, and leaves lastPlaybackApplyAt as it was.
     */
    private fun play(
        source: String,
        isUrl: Boolean,
        headers: Map<String, String>,
        mediaType: String,
        speed: Float,
        pitch: Float,
        volume: Float = 1f
    ) {
        val context = appContext ?: throw IllegalStateException("Contexto nativo não inicializado")
        if (source.isBlank()) throw IllegalArgumentException("Fonte do vídeo vazia")

        val exo = getOrCreatePlayer(context)
        // These are stored before the media source is built, so a later rebuild reloads exactly
        // this source, headers and type.
        currentSource = source
        currentIsUrl = isUrl
        currentHeaders = headers
        currentMediaType = mediaType.lowercase()
        playbackStartedAtMs = 0L
        buildMediaSource(exo, source, isUrl, headers, currentMediaType)

        // Example: speed 1.5 becomes 1.3 and pitch 0.3 becomes 0.5. Speed and pitch go into
        // PlaybackParameters independently.
        currentSpeed = speed.coerceIn(0.7f, 1.3f)
        currentPitch = pitch.coerceIn(0.5f, 2.0f)
        currentVolume = volume.coerceIn(0.0f, 1.0f)
        exo.volume = currentVolume
        exo.playbackParameters = PlaybackParameters(currentSpeed, currentPitch)
        exo.prepare()
        exo.play()
    }

    private fun setVolume(volume: Float) {
        currentVolume = volume.coerceIn(0.0f, 1.0f)
        player?.volume = currentVolume
    }

    /**
     * Sign of the pitch relative to 1, with a ±0.003 dead band: 1.01 gives 1, 0.999 gives 0, 0.99
     * gives -1.
     */
    private fun pitchSide(value: Float): Int {
        return when {
            value > 1.003f -> 1
            value < 0.997f -> -1
            else -> 0
        }
    }

    /**
     * Example: 1.002 counts as neutral and 0.996 does not. Callers replace neutral values with
     * exactly 1f.
     */
    private fun sameNeutralPitch(value: Float): Boolean {
        return kotlin.math.abs(value - 1f) < 0.003f
    }

    /**
     * URLs use an HTTP factory that sends `headers` on every request and follows cross-protocol
     * redirects. A type of "hls" in any case uses HlsMediaSource over DefaultDataSource, and every
     * other type is progressive. Local paths ignore headers and type, and must exist on disk.
     */
    private fun buildMediaSource(
        exo: ExoPlayer,
        source: String,
        isUrl: Boolean,
        headers: Map<String, String>,
        mediaType: String = "progressive"
    ) {
        if (isUrl) {
            val httpFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers)
            val item = MediaItem.fromUri(Uri.parse(source))

            val mediaSource = if (mediaType.lowercase() == "hls") {
                val context = appContext
                    ?: throw IllegalStateException("Contexto nativo não inicializado")
                val defaultFactory = DefaultDataSource.Factory(context, httpFactory)
                HlsMediaSource.Factory(defaultFactory).createMediaSource(item)
            } else {
                ProgressiveMediaSource.Factory(httpFactory).createMediaSource(item)
            }

            exo.setMediaSource(mediaSource)
        } else {
            val file = File(source)
            if (!file.exists()) {
                throw IllegalArgumentException("Arquivo local não encontrado: $source")
            }
            exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        }
    }

    /**
     * Throws if configure has not run. The position and play state are read before stop and
     * release reset them.
     */
    private fun hardRecreatePlayerAtPosition(speed: Float, pitch: Float) {
        val context = appContext ?: throw IllegalStateException("Contexto nativo não inicializado")
        val source = currentSource
        if (source.isBlank()) {
            getOrCreatePlayer(context).playbackParameters = PlaybackParameters(speed, pitch)
            return
        }

        val oldPlayer = player
        val position = oldPlayer?.currentPosition?.coerceAtLeast(0L) ?: 0L
        val shouldPlay = (oldPlayer?.playWhenReady == true) || (oldPlayer?.isPlaying == true)

        // A queued apply would otherwise run against the old or new player with values that are
        // already out of date.
        pendingPlaybackApply?.let { playbackHandler.removeCallbacks(it) }
        pendingPlaybackApply = null

        // O evento ENDED do player descartado chega durante a troca
        // e não deve ser tratado como fim da música.
        suppressEndedUntilMs = System.currentTimeMillis() + 3500L

        try {
            oldPlayer?.stop()
            oldPlayer?.clearMediaItems()
        } catch (_: Exception) {
            // Continua mesmo se o player antigo já estiver em estado ruim.
        }
        try {
            oldPlayer?.release()
        } catch (_: Exception) {
            // Continua para recriar o player.
        }
        // Clearing the field makes getOrCreatePlayer build a fresh player and attach it to the
        // registered views.
        player = null

        val recreated = getOrCreatePlayer(context)
        buildMediaSource(recreated, source, currentIsUrl, currentHeaders, currentMediaType)
        recreated.volume = currentVolume
        recreated.playbackParameters = PlaybackParameters(speed, pitch)
        // The seek comes after prepare, and a position of 0 skips the seek.
        recreated.prepare()
        if (position > 0L) recreated.seekTo(position)
        recreated.playWhenReady = shouldPlay
        if (shouldPlay) recreated.play()

        // Tentativa curta de retomada caso o player recriado não volte a tocar.
        playbackHandler.postDelayed({
            try {
                val current = player
                // Skipped if play() switched to another source or stop() ran in the meantime, or if
                // playback was paused before the swap or after it.
                if (current != null && currentSource == source && shouldPlay && current.playWhenReady && !current.isPlaying) {
                    // The player never moves back before the swap point. Example: a captured
                    // position of 42000 with current position 0 seeks to 42000.
                    current.seekTo(current.currentPosition.coerceAtLeast(position))
                    current.play()
                }
            } catch (_: Exception) {
            }
        }, 900L)
    }

    /**
     * With no player, nothing happens. Example: going from previous pitch 1.0 to 1.06 rebuilds the
     * player. Going to 1.002 normalizes to 1, the difference is 0, and only the parameters are
     * set.
     */
    private fun applyPlaybackWithoutBlackScreen(speed: Float, pitch: Float, previousPitch: Float) {
        val exo = player ?: return
        val normalizedPitch = if (sameNeutralPitch(pitch)) 1f else pitch

        // Mudança de tom recria o player nativo na posição atual
        // para destravar a imagem sem perder o áudio.
        if (kotlin.math.abs(normalizedPitch - previousPitch) >= 0.004f) {
            hardRecreatePlayerAtPosition(speed, normalizedPitch)
            return
        }

        exo.playbackParameters = PlaybackParameters(speed, normalizedPitch)
    }

    /**
     * The targets are stored at once, and the runnable reads the fields when it runs, so after
     * rapid calls only the last values are applied.
     */
    private fun setPlayback(speed: Float, pitch: Float) {
        val targetSpeed = speed.coerceIn(0.7f, 1.3f)
        val targetPitchRaw = pitch.coerceIn(0.5f, 2.0f)
        // The pitch that the player has now, not a queued call's target, so a call that replaces a
        // queued pitch change still rebuilds the player.
        val previousPitch = player?.playbackParameters?.pitch ?: currentPitch

        // Os ajustes são aplicados com atraso, mantendo um intervalo mínimo entre eles.
        currentSpeed = targetSpeed
        currentPitch = targetPitchRaw

        pendingPlaybackApply?.let { playbackHandler.removeCallbacks(it) }
        val apply = Runnable {
            // With no player, nothing is applied. The stored targets stay as they are.
            if (player == null) return@Runnable
            try {
                val finalPitch = if (sameNeutralPitch(currentPitch)) 1f else currentPitch
                applyPlaybackWithoutBlackScreen(currentSpeed, finalPitch, previousPitch)
                // This is updated only after a successful apply, so a failed apply does not delay
                // the next one.
                lastPlaybackApplyAt = System.currentTimeMillis()
            } catch (e: Exception) {
                Log.w("KaraokeNativePlayer", "Falha ao ajustar tom/velocidade: ${e.message ?: "erro desconhecido"}")
            }
        }
        pendingPlaybackApply = apply

        // Example: a last apply 400 ms ago gives a delay of 800 ms. Any gap of at least 1200 ms
        // gives 0.
        val elapsed = System.currentTimeMillis() - lastPlaybackApplyAt
        val minGapMs = 1_200L
        val delay = if (elapsed >= minGapMs) 0L else minGapMs - elapsed
        playbackHandler.postDelayed(apply, delay)
    }

    /**
     * The player and its views are kept, so a later play reuses them.
     */
    fun stop() {
        pendingPlaybackApply?.let { playbackHandler.removeCallbacks(it) }
        pendingPlaybackApply = null
        player?.stop()
        player?.clearMediaItems()
        // A later pitch change then has no song to rebuild the player with.
        currentSource = ""
    }

    /**
     * The channel, context and views are kept, and the next getOrCreatePlayer builds a new player
     * for the registered views.
     */
    fun release() {
        pendingPlaybackApply?.let { playbackHandler.removeCallbacks(it) }
        pendingPlaybackApply = null
        player?.release()
        player = null
    }
}
