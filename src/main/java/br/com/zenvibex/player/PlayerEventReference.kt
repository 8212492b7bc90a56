package br.com.zenvibex.player

// Bound reference to KaraokeOnlineWebPlayerView.playerEvent, passed to the web bridge
internal class PlayerEventReference(private val receiver: Any?) :
    Function2<String, Any?, Unit> {
    /**
     * The receiver must be a KaraokeOnlineWebPlayerView. Any other receiver fails the cast on the
     * first event.
     */
    override fun invoke(event: String, data: Any?) {
        (receiver as KaraokeOnlineWebPlayerView).playerEvent(event, data)
    }
}
