package br.com.zenvibex.player

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.LinkedBlockingQueue

/** Robolectric's AudioTrack, also keeping the 16-bit samples that the app writes, as a speaker would hear them. */
@Implements(AudioTrack::class)
class ShadowPcmAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        written.add(data.copyOfRange(offset, offset + size))
        return size
    }

    companion object {
        val written = LinkedBlockingQueue<ShortArray>()
    }
}
