package unnamed

/** The live player's key that [PlayerPanelRegistry] looks a panel up for. */
enum class OsdKey { OK, LEFT, RIGHT, UP, MENU }

/** What the live player shows when a key comes: nothing, the OSD's icon strip, or its details; ANY matches each. */
enum class OsdState { ANY, CLEAN, ICON_STRIP, DETAILS }

/** One row of [PlayerPanelRegistry.layouts]: [anchor] in [state] opens the panel [panelId]; [strip] marks the long-press row. */
class OsdPanelRule(
    val anchor: OsdKey,
    val state: OsdState,
    val panelId: String,
    val strip: Boolean = false,
)

/** A panel the live player opens: its [name] ("player.zapper.tune", ...) and, for a zapper, how it moves. */
class OsdPanel(val name: String, val mode: ZapperMode?)

/** Turns a registry row's panel id into the panel, leaving out those hidden by default. */
class OsdPanelResolver {
    fun resolve(panelId: String?): OsdPanel? {
        // A hidden panel resolves to none, so the key does what it does without a panel.
        if (panelId == null || panelId in PlayerPanelRegistry.defaultHiddenIds) return null
        val mode = when (panelId) {
            "player.zapper.tune" -> ZapperMode.TuneOnMove
            "player.zapper.browse" -> ZapperMode.BrowseOnly
            else -> null
        }
        return OsdPanel(panelId, mode)
    }

    companion object {
        @JvmField
        val instance = OsdPanelResolver()
    }
}
