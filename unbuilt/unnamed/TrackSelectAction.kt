package unnamed

class TrackSelectAction : Callback0 {
    fun selectTrack() {
        // Hands the captured track to onSelect each time the row is clicked.
        onSelect.invoke(track)
    }

    override fun invoke(): Any? {
        selectTrack()
        return Unit
    }

    private val onSelect: Callback1
    private val track: TrackOption

    constructor(onSelect: Callback1, track: TrackOption) : super() {
        this.onSelect = onSelect
        this.track = track
    }
}
