/*
 * Exposes the API 26 AudioFocusRequest builder through one static factory.
 */
package br.com.zenvibex.player

import android.media.AudioFocusRequest

object AudioFocusRequestApi26 {
    @JvmStatic
    fun newBuilder(focusGain: Int): AudioFocusRequest.Builder = AudioFocusRequest.Builder(focusGain)
}
