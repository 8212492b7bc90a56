package br.com.zenvibex.player

// Bound reference to KaraokeOnlineWebPlayerView.playerEvent, passed to the web bridge
internal class PlayerEventReference(private val receiver: KaraokeOnlineWebPlayerView) :
    Function2<String, Any?, Unit> {
    override fun invoke(event: String, data: Any?) {
        receiver.playerEvent(event, data)
    }
}
