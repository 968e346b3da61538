package unnamed

class SelectQualityAction : Callback0 {
    /**
     * Passes the option's key to the player on every invoke.
     */
    fun saveSelection() {
        player.setSubtitleTrack(option.getKey())
    }

    override fun invoke(): Any? {
        saveSelection()
        return Unit
    }

    private val player: LiveTvPlayback
    private val option: QualityOption

    constructor(player: LiveTvPlayback, option: QualityOption) : super() {
        this.player = player
        this.option = option
    }
}
