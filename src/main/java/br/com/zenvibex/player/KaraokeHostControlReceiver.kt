/*
 * Handles the host microphone broadcast. It takes enabled and volume from the intent extras,
 * falling back to the values saved in the Flutter shared-preferences file. It then pushes them
 * into KaraokeLiveMicController, saves them back and reports the outcome through the broadcast
 * result code and data. On failure it turns off the saved flag and reports the error to both
 * Flutter and the sender.
 */
package br.com.zenvibex.player

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodChannel

/**
 * Recebe comandos de microfone por broadcast.
 *
 * Ele aplica o microfone imediatamente no processo Android e usa o MethodChannel apenas
 * para sincronizar o estado do Flutter.
 */
class KaraokeHostControlReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_HOST_MIC_CONTROL =
            "br.com.zenvibex.player.action.HOST_MIC_CONTROL"
        const val EXTRA_ENABLED = "enabled"
        const val EXTRA_VOLUME = "volume"

        private const val PREF_MIC_ENABLED = "flutter.valueMicrofoneAoVivo"
        private const val PREF_MIC_VOLUME = "flutter.kb_live_mic_volume"

        @Volatile
        var methodChannel: MethodChannel? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is rejected before preferences or the microphone are touched.
        if (intent.action != ACTION_HOST_MIC_CONTROL) {
            resultCode = Activity.RESULT_CANCELED
            resultData = "Comando de microfone desconhecido"
            return
        }

        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The volume is clamped after the fallback. For example, an extra of 25f becomes 20f, -3f
        // becomes 0f, and no extra with nothing saved gives 1.0f.
        val volume = if (intent.hasExtra(EXTRA_VOLUME)) {
            intent.getFloatExtra(EXTRA_VOLUME, 1.0f)
        } else {
            prefs.getFloat(PREF_MIC_VOLUME, 1.0f)
        }.coerceIn(0f, 20f)

        val enabled = if (intent.hasExtra(EXTRA_ENABLED)) {
            intent.getBooleanExtra(EXTRA_ENABLED, false)
        } else {
            prefs.getBoolean(PREF_MIC_ENABLED, false)
        }

        try {
            KaraokeLiveMicController.setHostControlVolume(volume)

            // Only an explicit enabled extra starts or stops the microphone. A volume-only
            // broadcast keeps the current state and rewrites the saved flag unchanged.
            if (intent.hasExtra(EXTRA_ENABLED)) {
                if (enabled) {
                    KaraokeLiveMicController.start()
                } else {
                    KaraokeLiveMicController.stop()
                }
            }

            prefs.edit()
                .putBoolean(PREF_MIC_ENABLED, enabled)
                .putFloat(PREF_MIC_VOLUME, volume)
                .apply()

            methodChannel?.invokeMethod(
                "onHostMicrophoneControl",
                mapOf(
                    "enabled" to enabled,
                    "volume" to volume
                )
            )

            // Activity.RESULT_FIRST_USER (1), not RESULT_OK.
            resultCode = Activity.RESULT_FIRST_USER
            resultData = "host_mic_applied"
        } catch (error: Exception) {
            // Only the flag is reset, so the saved volume keeps its previous value.
            prefs.edit().putBoolean(PREF_MIC_ENABLED, false).apply()

            methodChannel?.invokeMethod(
                "onHostMicrophoneControl",
                mapOf(
                    "enabled" to false,
                    "error" to (error.message ?: "Falha ao iniciar")
                )
            )

            resultCode = Activity.RESULT_CANCELED
            resultData = error.message ?: "Não foi possível iniciar o retorno do microfone"
        }
    }
}
