/*
 * Routes microphone input straight to the speaker in real time for a Flutter caller, driven
 * through a MethodChannel. The channel handler stores settings and calls start or stop. start
 * first tries the native engine. If that fails, it starts a worker thread that runs runAudioLoop.
 * The loop opens an AudioRecord and AudioTrack pair from buildAudioSetup, then reads 16-bit PCM,
 * applies the noise gate, gain and a soft limiter, and writes the result to the track. Volatile
 * flags and settings are shared between the channel thread and the worker. configure must run
 * first, because every check depends on appContext.
 */
package br.com.zenvibex.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

object KaraokeLiveMicController {
    private val mainHandler = Handler(Looper.getMainLooper())

    private var appContext: Context? = null
    private var channel: MethodChannel? = null
    private var worker: Thread? = null
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    /**
     * True while the worker loop should keep going or the native engine is active. Clearing it
     * makes the loop exit at its next check.
     */
    @Volatile private var running = false
    /**
     * True from start() until recording is confirmed or the native engine starts. Together with
     * running, it makes repeated start calls no-ops.
     */
    @Volatile private var starting = false
    /**
     * When true, stop and volume changes go to the native functions instead of the Java objects.
     */
    @Volatile private var nativeMode = false
    @Volatile private var micVolume: Float = 1.0f
    @Volatile private var noiseGateEnabled = true
    /**
     * Compared against the absolute raw 16-bit sample. With 120, samples from -120 to 120 become
     * silence.
     */
    @Volatile private var noiseGateThreshold: Int = 120
    @Volatile private var nativeEngineAvailable = false

    /**
     * Runs once, when the object is first used. If loading fails, the flag stays false and every
     * native call is skipped.
     */
    init {
        nativeEngineAvailable = try {
            System.loadLibrary("zenvibex_live_mic")
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun configure(context: Context, methodChannel: MethodChannel) {
        appContext = context.applicationContext
        channel = methodChannel
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "hasPermission" -> result.success(hasPermission())
                "hasAudioInput" -> result.success(hasAudioInput())
                "start" -> {
                    // A missing argument keeps the previous value. A value of 25.0 is stored as
                    // 20f.
                    call.argument<Double>("volume")?.let { micVolume = it.toFloat().coerceIn(0f, 20f) }
                    call.argument<Boolean>("noiseGate")?.let { noiseGateEnabled = it }
                    try {
                        start()
                        result.success(true)
                    } catch (t: Throwable) {
                        // start throws only from the calling thread. Failures that happen later
                        // inside the worker arrive as an onError event instead.
                        safeStopInternal()
                        result.error("LIVE_MIC_START_ERROR", t.message ?: "Falha ao iniciar microfone ao vivo", null)
                    }
                }
                "stop" -> {
                    stop()
                    result.success(true)
                }
                "setVolume" -> {
                    // Unlike start, a missing argument here resets the volume to 0.55 instead of
                    // keeping the current value.
                    micVolume = (call.argument<Double>("volume") ?: 0.55).toFloat().coerceIn(0f, 20f)
                    if (nativeMode && nativeEngineAvailable) {
                        try { nativeSetVolume(micVolume) } catch (_: Throwable) {}
                    }
                    result.success(true)
                }
                "setNoiseGate" -> {
                    noiseGateEnabled = call.argument<Boolean>("enabled") ?: true
                    // Clamped to 0..6000, so a threshold of 10000 is stored as 6000.
                    call.argument<Int>("threshold")?.let { noiseGateThreshold = it.coerceIn(0, 6000) }
                    result.success(true)
                }
                "isRunning" -> {
                    // Any native failure is treated as not running, so the reply depends only on
                    // running.
                    val nativeRunning = try {
                        if (nativeMode && nativeEngineAvailable) nativeIsRunning() else false
                    } catch (_: Throwable) { false }
                    result.success(running || nativeRunning)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun hasPermission(): Boolean {
        val ctx = appContext ?: return false
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasAudioInput(): Boolean {
        val ctx = appContext ?: return false
        return try {
            val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // A null AudioManager gives an empty list, so the result is false instead of an
            // exception.
            val devices = audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS).orEmpty()
            devices.any {
                when (it.type) {
                    AudioDeviceInfo.TYPE_BUILTIN_MIC,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_USB_DEVICE,
                    AudioDeviceInfo.TYPE_TELEPHONY,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> true
                    else -> false
                }
            }
        } catch (_: Throwable) {
            false
        }
    }

    @Synchronized
    fun start() {
        // Duplicate calls while active or starting return silently, without an error.
        if (running || starting) return
        if (!hasPermission()) throw IllegalStateException("Permissão de microfone não concedida")
        if (!hasAudioInput()) throw IllegalStateException("Nenhum microfone foi detectado neste aparelho")
        starting = true

        if (nativeEngineAvailable) {
            try {
                // The native engine takes effect only if it reports itself available and accepts
                // the start. It then reports onStarted right away, since no worker is involved.
                if (nativeIsAvailable() && nativeStart(micVolume, noiseGateEnabled)) {
                    nativeMode = true
                    running = true
                    starting = false
                    sendEvent("onStarted", mapOf("engine" to "oboe_low_latency"))
                    return
                }
            } catch (_: Throwable) {
                // Any native exception tears the engine down and falls through to the Java path
                // below.
                try { nativeStop() } catch (_: Throwable) {}
                nativeMode = false
            }
        }

        // Fallback seguro (não derruba o app em caso de Oboe ausente/erro).
        nativeMode = false
        // Set before the thread starts so the loop condition is already true when it first runs.
        // starting stays true until recording is confirmed.
        running = true
        worker = thread(name = "ZenviBexLiveMic") {
            runAudioLoop()
        }
    }

    @Synchronized
    fun stop() {
        running = false
        starting = false
        // On the native path, onStopped is sent here. On the Java path it comes from the worker's
        // finally block.
        if (nativeMode && nativeEngineAvailable) {
            try { nativeStop() } catch (_: Throwable) {}
            nativeMode = false
            sendEvent("onStopped", null)
            return
        }
        // The loop notices the cleared flag or the interrupt after its current read or write. The
        // audio objects are released first, so a blocked read returns, and then the worker is
        // joined, so its cleanup can't reach the session that a later start opens.
        val stoppedWorker = worker
        try { worker?.interrupt() } catch (_: Throwable) {}
        worker = null
        safeStopInternal()
        try { stoppedWorker?.join() } catch (_: Throwable) {}
    }

    /**
     * A native failure clears nativeMode, so a later stop takes the Java cleanup path.
     */
    fun setHostControlVolume(volume: Float) {
        micVolume = volume.coerceIn(0f, 20f)
        if (nativeMode && nativeEngineAvailable) {
            try { nativeSetVolume(micVolume) } catch (_: Throwable) { nativeMode = false }
        }
    }

    /**
     * Each field is cleared before its object is released, so a second call, such as the worker's
     * finally after stop, finds null and does nothing.
     */
    private fun safeStopInternal() {
        val recordToRelease = audioRecord
        audioRecord = null
        try { recordToRelease?.stop() } catch (_: Throwable) {}
        try { recordToRelease?.release() } catch (_: Throwable) {}

        val trackToRelease = audioTrack
        audioTrack = null
        try { trackToRelease?.pause() } catch (_: Throwable) {}
        try { trackToRelease?.flush() } catch (_: Throwable) {}
        try { trackToRelease?.stop() } catch (_: Throwable) {}
        try { trackToRelease?.release() } catch (_: Throwable) {}
    }

    /**
     * Posted to the main looper because Flutter channel calls must run on the platform thread.
     * Without a configured channel, the event is dropped.
     */
    private fun sendEvent(name: String, payload: Any?) {
        val ch = channel ?: return
        mainHandler.post {
            try { ch.invokeMethod(name, payload) } catch (_: Throwable) {}
        }
    }

    private data class AudioSetup(
        val sampleRate: Int,
        val bufferBytes: Int,
        val record: AudioRecord,
        val track: AudioTrack
    )

    /**
     * If the device reports 44100, the order is 44100, 48000, 32000, 22050, 16000. A reported
     * 96000 is ignored, giving 48000 first.
     */
    private fun chooseSampleRates(): List<Int> {
        val deviceSampleRate = try {
            val audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull()
        } catch (_: Throwable) {
            null
        }
        val ordered = mutableListOf<Int>()
        if (deviceSampleRate != null && (deviceSampleRate == 44100 || deviceSampleRate == 48000)) ordered.add(deviceSampleRate)
        ordered.addAll(listOf(48000, 44100, 32000, 22050, 16000))
        return ordered.distinct()
    }

    private fun inputSources(): List<Int> =
        listOf(
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.UNPROCESSED,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        ).distinct()

    /**
     * getMinBufferSize returns a negative code for unsupported settings, and an exception gives 0.
     * Callers skip any rate where either value is 0 or less.
     */
    private fun minBufferOrZero(sampleRate: Int, input: Boolean): Int = try {
        if (input) {
            AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        } else {
            AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        }
    } catch (_: Throwable) {
        0
    }

    private fun createTrack(sampleRate: Int, bufferBytes: Int): AudioTrack {
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        val builder = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(bufferBytes)

        // Low-latency mode is requested only on API 26 and above. Older versions use the default
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        }

        val track = builder.build()
        // The failed track is released before throwing, so buildAudioSetup can move on to the next
        // combination without leaking it.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            try { track.release() } catch (_: Throwable) {}
            throw IllegalStateException("Saída de áudio não inicializou")
        }
        return track
    }

    private fun createRecord(sampleRate: Int, bufferBytes: Int, source: Int): AudioRecord {
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

        val record = AudioRecord.Builder()
            .setAudioSource(source)
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferBytes)
            .build()

        if (record.state != AudioRecord.STATE_INITIALIZED) {
            try { record.release() } catch (_: Throwable) {}
            throw IllegalStateException("Entrada de microfone não inicializou")
        }
        return record
    }

    /**
     * Tries each sample rate, then each input source. Both directions share one buffer size: with
     * minIn 3840 and minOut 7680 the size is 7680, and it is never less than 1024.
     */
    private fun buildAudioSetup(): AudioSetup {
        var lastError: Throwable? = null
        for (sampleRate in chooseSampleRates()) {
            val minIn = minBufferOrZero(sampleRate, input = true)
            val minOut = minBufferOrZero(sampleRate, input = false)
            if (minIn <= 0 || minOut <= 0) continue
            val bufferBytes = max(max(minIn, minOut), 1024)
            for (source in inputSources()) {
                var record: AudioRecord? = null
                var track: AudioTrack? = null
                try {
                    record = createRecord(sampleRate, bufferBytes, source)
                    track = createTrack(sampleRate, bufferBytes)
                    // The first pair that initializes wins. Ownership of both objects passes to
                    // the caller, which must release them.
                    return AudioSetup(sampleRate, bufferBytes, record, track)
                } catch (t: Throwable) {
                    lastError = t
                    try { record?.release() } catch (_: Throwable) {}
                    try { track?.release() } catch (_: Throwable) {}
                }
            }
        }
        // Reports the most recent combination's error, if any, so the caller sees a real cause.
        throw IllegalStateException(lastError?.message ?: "Não foi possível abrir o microfone neste aparelho")
    }

    private fun runAudioLoop() {
        val shortLimit = Short.MAX_VALUE.toInt()
        val shortMin = Short.MIN_VALUE.toInt()
        var setup: AudioSetup? = null
        var pcm = ShortArray(0)
        var framesPerRead = 0

        try {
            setup = buildAudioSetup()
            // Stored in the shared fields so stop and safeStopInternal can release them from
            // another thread.
            audioRecord = setup.record
            audioTrack = setup.track
            // Two bytes per mono 16-bit sample, so 7680 bytes gives 3840 samples per read.
            framesPerRead = setup.bufferBytes / 2
            pcm = ShortArray(framesPerRead)

            try { setup.track.setVolume(1.0f) } catch (_: Throwable) {}
            try {
                setup.track.play()
                setup.record.startRecording()
            } catch (t: Throwable) {
                throw IllegalStateException("Falha ao iniciar captura de áudio: ${t.message ?: "sem detalhe"}")
            }
            if (setup.record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("Microfone não iniciou gravação")
            }

            // Cleared only after recordingState confirms capture, so the whole setup phase blocks
            // a second start.
            starting = false
            sendEvent("onStarted", mapOf("sampleRate" to setup.sampleRate))
            while (running && !Thread.currentThread().isInterrupted) {
                var read = -1
                try {
                    read = setup.record.read(pcm, 0, framesPerRead)
                } catch (_: Throwable) {
                    read = -1
                }
                // A read of zero is retried. A negative error code or an exception ends the loop
                // through the catch, which reports onError.
                if (read <= 0) {
                    if (read < 0) throw IllegalStateException("Falha na leitura do microfone")
                    continue
                }

                // Settings are read once per buffer, so setVolume and setNoiseGate take effect on
                // the next packet.
                val currentVolume = micVolume.coerceIn(0f, 20f)
                val gateEnabled = noiseGateEnabled
                val gateThreshold = noiseGateThreshold

                // Compressor simples por pacote.
                val targetLimit = 30000f
                // Volume 1.0 gives a gain of 1.35, and the maximum volume of 20 gives 27.
                val baseGain = (currentVolume * 1.35f).coerceIn(0f, 30f)

                for (i in 0 until read) {
                    val raw = pcm[i].toInt()
                    val value = if (gateEnabled && kotlin.math.abs(raw) <= gateThreshold) {
                        0
                    } else {
                        // Above ±30000 the excess is quartered. For example, raw 25000 × 1.35 =
                        // 33750 becomes 30000 + 3750/4 = 30937. Negative values are handled the
                        // same way.
                        var shaped = raw * baseGain
                        if (shaped > targetLimit) {
                            shaped = targetLimit + ((shaped - targetLimit) / 4f)
                        } else if (shaped < -targetLimit) {
                            shaped = -targetLimit + ((shaped + targetLimit) / 4f)
                        }
                        shaped.toInt()
                    }
                    // Very high gain can still exceed 16 bits. Raw 32767 × 27 shapes to 243677 and
                    // is clamped to 32767.
                    pcm[i] = min(shortLimit, max(shortMin, value)).toShort()
                }

                try {
                    // A failed write ends the loop quietly. The finally block still sends
                    // onStopped, but no onError is sent.
                    setup.track.write(pcm, 0, read)
                } catch (_: Throwable) {
                    break
                }
            }
        } catch (t: Throwable) {
            // Runs before finally, so the Flutter side receives onError followed by onStopped. A
            // failure after stop() cleared running comes from the released recorder: no onError.
            val stopped = !running
            running = false
            starting = false
            if (!stopped) sendEvent("onError", mapOf("message" to (t.message ?: "Erro no microfone ao vivo")))
        } finally {
            // Always runs, whether the loop ended normally or with an error. It resets every flag,
            // releases the audio objects and reports onStopped.
            running = false
            starting = false
            nativeMode = false
            safeStopInternal()
            sendEvent("onStopped", null)
        }
    }

    /**
     * Implemented in the loaded native library. They are called only when nativeEngineAvailable is
     * true, and each call is wrapped in a catch.
     */
    private external fun nativeIsAvailable(): Boolean
    private external fun nativeStart(volume: Float, noiseGateEnabled: Boolean): Boolean
    private external fun nativeStop()
    private external fun nativeSetVolume(volume: Float)
    private external fun nativeIsRunning(): Boolean
}
