/*
 * Creates web player platform views from their creation arguments. If the arguments are not a map,
 * the video id is empty. A view gets its own channel, named with its view id, only when "battle"
 * is the Boolean true.
 */
package br.com.zenvibex.player

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class KaraokeOnlineWebPlayerFactory(
    private val context: Context,
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * The view is built with the factory's own context, not the context parameter.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val values = args as? Map<*, *>
        val videoId = values?.get("videoId")?.toString().orEmpty()
        // Comparing with true means a string "true" or a missing key gives no battle channel.
        val battleChannel = if (values?.get("battle") == true) {
            MethodChannel(messenger, "zenvibex/battle_web_player/$viewId")
        } else null
        return KaraokeOnlineWebPlayerView(this.context, videoId, battleChannel)
    }
}
