/*
 * Click action that asks player to select the quality identified by option's key, repeating that
 * call on every invocation.
 */
package unnamed

class SelectQualityAction : () -> Unit {
    fun saveSelection() {
        player.selectQuality(option.key)
    }

    override fun invoke() {
        saveSelection()
    }

    private val player: LiveTvPlayback
    private val option: QualityOption

    constructor(player: LiveTvPlayback, option: QualityOption) : super() {
        this.player = player
        this.option = option
    }
}
