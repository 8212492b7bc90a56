/*
 * Places a full-size TextureView on a black FrameLayout and registers it with
 * KaraokeNativePlayerController when built, so the shared player draws into whichever view
 * attached last.
 */
package br.com.zenvibex.player

import android.content.Context
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView

class KaraokeNativePlayerView(context: Context) : PlatformView {
    private val root: FrameLayout = FrameLayout(context)
    private val textureView: TextureView = TextureView(context)

    init {
        root.setBackgroundColor(android.graphics.Color.BLACK)
        root.addView(
            textureView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        KaraokeNativePlayerController.registerTextureView(textureView, context)
    }

    override fun getView(): View = root

    /**
     * Only unregisters the view. The shared player keeps playing.
     */
    override fun dispose() {
        KaraokeNativePlayerController.unregisterTextureView(textureView)
    }
}
