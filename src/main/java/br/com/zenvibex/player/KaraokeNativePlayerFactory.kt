/*
 * Creates a KaraokeNativePlayerView for each platform view request, using the context given to the
 * factory. viewId and args are not read.
 */
package br.com.zenvibex.player

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class KaraokeNativePlayerFactory(
    private val context: Context
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return KaraokeNativePlayerView(this.context)
    }
}
