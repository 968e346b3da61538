package unnamed

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The pieces LiveSideSheet (LiveSideSheet.kt) and SideSheetKeyHandler use that no other file of the
// build has.

/** Sizes of the live player's side sheet and its title. */
object Dimens {
    object SideSheet {
        // As wide as the compact channel list, the other panel drawn over the player.
        val width: Dp = 360.dp
        // Room for the title and its one-line subtitle.
        val headerHeight: Dp = 72.dp
        val rowHeight: Dp = 48.dp
    }

    object Typography {
        val titleSize = 20.sp
        val titleLineHeight = 26.sp
    }
}

/**
 * One row of the side sheet: an option ([label], an optional [subtitle] such as its current value,
 * an optional [icon]) that runs [onClick] when chosen, or, with [isDivider], a section header that
 * cannot be selected.
 */
data class SideSheetItem(
    val label: String,
    val subtitle: String? = null,
    val icon: ImageVector? = null,
    val isDivider: Boolean = false,
    val onClick: () -> Unit = {},
)

/**
 * The side sheet's focus, owned by its host (rememberSideSheetFocusState) so it outlives the
 * sheet being hidden: the [index] of the row last focused, where the next opening puts focus; one
 * requester per row; and whether the confirm key's key-down was seen inside the sheet
 * (SideSheetKeyHandler), so a key-up left over from the press that opened the sheet clicks
 * nothing.
 */
class SideSheetFocusState {
    var index: Int = 0
        private set
    private val requesters = HashMap<Int, FocusRequester>()
    private var held = false

    fun requesterAt(index: Int): FocusRequester = requesters.getOrPut(index) { FocusRequester() }

    fun onItemFocused(index: Int) {
        this.index = index
    }

    fun setHeld(held: Boolean) {
        this.held = held
    }

    fun isHeld(): Boolean = held
}
