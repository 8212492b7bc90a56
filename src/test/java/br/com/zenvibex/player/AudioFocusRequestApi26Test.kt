/*
 * Builds a transient-gain focus request through AudioFocusRequestApi26 and checks that the built
 * request keeps both the focus gain and the audio attributes given to the builder.
 */
package br.com.zenvibex.player

import android.media.AudioAttributes
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Robolectric runner supplies the android.media classes, so the builder runs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AudioFocusRequestApi26Test {
    @Test
    fun newBuilderBuildsAFocusRequest() {
        val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()
        val request = AudioFocusRequestApi26.newBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .build()
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.focusGain)
        assertEquals(attributes, request.audioAttributes)
    }
}
