package unnamed

import android.view.KeyEvent

/** Where a remapped key acts: everywhere, while browsing the guide, or over the playing channel. */
enum class OverrideScope(val key: String) {
    GLOBAL("global"),
    BROWSE("browse"),
    PLAYBACK("playback"),
}

/** A remote key the user can give another action: the four colour keys. */
enum class OverrideKind(val key: String, val keyCode: Int) {
    RED("red", KeyEvent.KEYCODE_PROG_RED),
    GREEN("green", KeyEvent.KEYCODE_PROG_GREEN),
    YELLOW("yellow", KeyEvent.KEYCODE_PROG_YELLOW),
    BLUE("blue", KeyEvent.KEYCODE_PROG_BLUE);

    companion object {
        // Needed by PlayerKeyListener: a colour key's kind, null for any other key.
        fun fromKeyCode(keyCode: Int): OverrideKind? = entries.firstOrNull { it.keyCode == keyCode }
    }
}

/**
 * The action a remapped key takes, stored under "scope:kind" in the user's overrides
 * ([ChannelOverrides.observeOverrides]); NONE leaves the key its own action.
 */
enum class ValueOverride(val key: String) {
    NONE("none"),
    OPEN_GROUP_LIST("open_group_list"),
    OPEN_CHANNEL_LIST("open_channel_list"),
    TOGGLE_FAVORITE("toggle_favorite"),
    OPEN_SEARCH("open_search"),
    ADD_TO_MULTIVIEW("add_to_multiview"),

    // Needed by PlayerKeyListener: the D-pad's own actions over the full-screen player (NavDirection).
    CHANNEL_UP("channel_up"),
    CHANNEL_DOWN("channel_down"),
    SHOW_INFO("show_info");

    companion object {
        /** The action stored as [key]; null for a missing or unknown one. */
        fun fromKey(key: String?): ValueOverride? = entries.firstOrNull { it.key == key }
    }
}
