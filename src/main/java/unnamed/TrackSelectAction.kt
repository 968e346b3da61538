/*
 * Click action that hands its stored track to onSelect on every invocation, with both fixed at
 * construction.
 */
package unnamed

class TrackSelectAction : () -> Unit {
    fun selectTrack() {
        onSelect.invoke(track)
    }

    override fun invoke() {
        selectTrack()
    }

    private val onSelect: (Track) -> Unit
    private val track: Track

    constructor(onSelect: (Track) -> Unit, track: Track) : super() {
        this.onSelect = onSelect
        this.track = track
    }
}
