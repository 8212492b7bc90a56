package br.com.zenvibex.player

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to KaraokeOnlineWebPlayerView.playerEvent, passed to the web bridge
internal class PlayerEventReference(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, KaraokeOnlineWebPlayerView::class.java, "playerEvent", "playerEvent(Ljava/lang/String;Ljava/lang/Object;)V", 0),
    Function2<String, Any?, Unit> {
    /**
     * The receiver must be a KaraokeOnlineWebPlayerView. Any other receiver fails the cast on the
     * first event.
     */
    override fun invoke(event: String, data: Any?) {
        (receiver as KaraokeOnlineWebPlayerView).playerEvent(event, data)
    }
}
