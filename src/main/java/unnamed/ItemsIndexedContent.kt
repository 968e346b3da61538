/*
 * Renders one channel row of a lazy program guide. For the channel at the given index, it builds
 * remembered derived states for selection, program kind, the program action and focus. It then
 * reads the current guide data, timeline, time and list flags, and passes them all to
 * GuideChannelRow. The derived states are keyed on the channel id and index, so each row keeps its
 * own state objects across recompositions. Each one recomputes only when the states it reads
 * change. Click callbacks pass straight through, and the select callback also receives the row
 * index.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

public class ItemsIndexedContent(
    private val items: List<Channel>,
    private val set: Set<String>,
    private val columnWidth: Float,
    private val timeColumnWidth: Float,
    private val slotWidth: Float,
    private val baseTimeMs: Long,
    private val selectedIndex: MutableIntState,
    private val programKindState: MutableState<ProgramKind?>,
    private val guideInfoState: State<Map<String, List<EpgItem>>>,
    private val focusTimeState: MutableLongState,
    private val timeOffsetState: State<Long>,
    private val visibleFlag: MutableState<Boolean>,
    private val focusedFlag: MutableState<Boolean>,
    private val timelineState: State<GuideTimeline>,
    private val currentTimeState: MutableLongState,
    private val channelOrderState: State<ChannelOrder>,
    private val favoritesMode: MutableState<Boolean>,
    private val favoriteIdsState: MutableState<Set<String>>,
    private val filterTextState: MutableState<String?>,
    private val onSelect: (Int, ProgramKind, EpgItem?) -> Unit,
    private val onChannelClick: (Channel) -> Unit,
    private val onProgramClick: (Channel, EpgItem) -> Unit,
) {
    @Composable
    public fun renderItem(host: LazyItemScope, i: Int) {
        val channel = items[i]
        // Selection-dependent states, rebuilt only when the channel or its position changes.
        val rememberedPredicate = remember(channel.id, i) { derivedStateOf(IsSelectedPredicate(i, selectedIndex)) }
        val selectionStateHolder = remember(channel.id, i) {
            derivedStateOf(SelectedItemProvider(i, selectedIndex, programKindState))
        }
        val supplier = remember(channel.id, i) {
            derivedStateOf(
                ProgramActionSupplier(
                    i,
                    channel,
                    selectedIndex,
                    programKindState,
                    guideInfoState,
                    focusTimeState,
                    timeOffsetState,
                ),
            )
        }
        val predicate = remember(channel.id, i) { derivedStateOf(IsSelectedAndVisible(i, selectedIndex, visibleFlag)) }
        val isSelectedAndFocusable = remember(channel.id, i) {
            derivedStateOf(IsSelectedAndFocusable(i, selectedIndex, focusedFlag, visibleFlag))
        }
        // A channel with no entry in the guide map gets an empty program list rather than null.
        val guideInfoByChannel = guideInfoState.value
        val programItems = guideInfoByChannel[channel.id] ?: emptyList<EpgItem>()
        val timeline = timelineState.value
        val currentTime = currentTimeState.longValue
        val timeOffset = timeOffsetState.value
        val isMarked = set.contains(channel.id)
        val order = channelOrderState.value
        // True when this channel's id equals the id held by the order state.
        val isAdjacent = channel.id == order.id
        // The program kind is passed only when this row is selected and the visible flag is false.
        // For example, with selected index 3, row 3 and the flag false, it takes the selected
        // kind. Any other row, or the flag being true, gives null.
        val trackState = if (rememberedPredicate.value && !predicate.value) {
            selectionStateHolder.value
        } else {
            null
        }
        // True only for the selected row while both the focused and visible flags are set.
        val logosReady = isSelectedAndFocusable.value
        // Same condition as the one that chooses the track state, passed as a separate boolean.
        val isBeingSelected = rememberedPredicate.value && !predicate.value
        val program = supplier.value
        // Three-valued: null when favorites mode is off, otherwise true when this channel's id is
        // missing from the favorite ids.
        val isNotFavorite = if (favoritesMode.value) {
            !favoriteIdsState.value.contains(channel.id)
        } else {
            null
        }
        // Exact equality between the filter text and the channel id, not a substring match.
        val matchesFilter = filterTextState.value == channel.id
        val col0 = columnWidth
        val col1 = timeColumnWidth
        val col2 = slotWidth
        val col3 = baseTimeMs
        // The select lambda adds this row's index i to the kind and program item it receives.
        GuideChannelRow(
            channel,
            programItems,
            timeline,
            col0,
            col1,
            col2,
            currentTime,
            col3,
            timeOffset,
            isMarked,
            isAdjacent,
            trackState,
            program,
            isNotFavorite,
            matchesFilter,
            logosReady,
            null,
            isBeingSelected,
            { kind, item -> onSelect(i, kind, item) },
            onChannelClick,
            onProgramClick,
        )
    }

    /**
     * Lets the instance be called like an item content function with the scope and the index.
     */
    @Composable
    public operator fun invoke(host: LazyItemScope, index: Int) {
        renderItem(host, index)
    }
}
