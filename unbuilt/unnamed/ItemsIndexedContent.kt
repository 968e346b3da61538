package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

/**
 * Renders one channel row of a lazy guide list; rows share the same states and each derives its
 * own view of the selection from them.
 */
public class ItemsIndexedContent(
    private val items: List<Channel>,
    private val set: Set<String>,
    private val columnWidth: Float,
    private val timeColumnWidth: Float,
    private val slotWidth: Float,
    private val baseTimeMs: Long,
    private val selectedIndex: MutableIntState,
    private val programKindState: MutableState<ProgramKind?>,
    private val guideInfoState: State<Map<String, List<GuideItem>>>,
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
        val guideInfoByChannel = getGuideInfo(guideInfoState)
        // A channel with no guide entries gets an empty list, so its row still renders.
        val programItems = guideInfoByChannel[channel.id] ?: emptyList<GuideItem>()
        val timeline = getGuideTimeline(timelineState)
        val currentTime = readLong(currentTimeState)
        val timeOffset = readLongState(timeOffsetState)
        val isMarked = set.contains(channel.id)
        val order = getChannelOrder(channelOrderState)
        // True only for the channel whose id equals the current order's id.
        val isAdjacent = channel.id == order.id
        // Only the selected row reads track state, and only while the selected-and-visible check
        // is false; every other row passes null.
        val trackState = if (isSelectedItem(rememberedPredicate) && !isLogosLoading(predicate)) {
            getTrackState(selectionStateHolder)
        } else {
            null
        }
        val logosReady = isLogosReady(isSelectedAndFocusable)
        // Same condition as the track-state guard above.
        val isBeingSelected = isSelectedItem(rememberedPredicate) && !isLogosLoading(predicate)
        val program = unwrapState(supplier)
        // Null when favorites mode is off, so the row can tell "not filtering" apart from "is a
        // favorite".
        val isNotFavorite = if (isSelectedFlag(favoritesMode)) {
            !getFavoriteIds(favoriteIdsState).contains(channel.id)
        } else {
            null
        }
        // Compares the filter text with the channel id; a null filter never matches.
        val matchesFilter = getFilterText(filterTextState) == channel.id
        val col0 = columnWidth
        val col1 = timeColumnWidth
        val col2 = slotWidth
        val col3 = baseTimeMs
        // Argument order matters: currentTime sits between slotWidth and baseTimeMs, and a null
        // comes just before isBeingSelected.
        renderChannelRow(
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
        )
    }

    /**
     * Lets an instance stand in for item content taking a LazyItemScope and an index.
     */
    @Composable
    public operator fun invoke(host: LazyItemScope, index: Int) {
        renderItem(host, index)
    }
}
