package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

/** Which column of the multiview's channel picker the user is in. */
enum class PickerMode { Groups, Channels }

internal fun storeScrollState(state: MutableState<PickerMode>, value: PickerMode) { state.value = value }

/** A window of a group's channels: [count] of them from place [offset]; [hasMore] when more may follow. */
data class ChannelPage(val items: List<Channel>, val offset: Int, val count: Int, val hasMore: Boolean)

/**
 * The multiview's channel picker: the guide's groups on the left, the chosen group's channels on
 * the right, loaded 100 at a time as focus nears the end of what is loaded (PageCollector). The
 * filter text narrows the channels by name. A chosen channel goes to [onPick]; Back in the
 * channels goes back to the groups, and in the groups gives [onDismiss].
 */
@Composable
fun ChannelPickerDialog(
    channelSource: CandidateProvider,
    onPick: (Channel) -> Unit,
    onDismiss: () -> Unit,
) {
    val uiState by channelSource.uiState.collectAsState()
    // The guide's search row lists no channels of its own.
    val groups = uiState.groups.filter { it.id != "__search__" }
    val group = remember { mutableStateOf<String?>(uiState.selectedGroup) }
    val mode = remember { mutableStateOf(PickerMode.Groups) }
    val page = remember { mutableStateOf<ChannelPage?>(null) }
    val pageJob = remember { mutableStateOf<Job?>(null) }
    val focusedRow = remember { mutableIntStateOf(0) }
    val filter = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val groupFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }

    LaunchedEffect(group.value) {
        pageJob.value?.cancel()
        page.value = null
        page.value = channelSource.fetchPage(group.value ?: return@LaunchedEffect, 0, 100)
    }
    val channels = page.value?.items.orEmpty()
    LaunchedEffect(channels) {
        snapshotFlow { focusedRow.intValue }.collect(PageCollector(channels, scope, page, group, pageJob, channelSource))
    }
    LaunchedEffect(mode.value) {
        retryPageLoad(if (mode.value == PickerMode.Groups) groupFocus else channelFocus)
    }
    val shown = channels.withIndex().filter { filter.value.isBlank() || it.value.name.contains(filter.value, ignoreCase = true) }

    LiveDialog(
        onDismiss = { if (mode.value == PickerMode.Channels) mode.value = PickerMode.Groups else onDismiss() },
        width = 760.dp,
    ) {
        Row(Modifier.height(520.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(Modifier.width(240.dp)) {
                itemsIndexed(groups, key = { _, it -> it.id }) { index, item ->
                    val selected = item.id == group.value
                    LiveFocusRow(
                        // The chosen group, else the first, takes focus in the groups column.
                        if (selected || (index == 0 && groups.none { it.id == group.value })) Modifier.focusRequester(groupFocus) else Modifier,
                        selected = selected,
                        onClick = {
                            // GroupSelectAction picks the group and leaves the picker in the groups;
                            // a click goes on into the group's channels.
                            GroupSelectAction(item, selected, channelSource, group, mode).invoke()
                            mode.value = PickerMode.Channels
                        },
                    ) { LiveText(item.name) }
                }
            }
            Column(Modifier.width(460.dp)) {
                OutlinedTextField(
                    filter.value,
                    { filter.value = it },
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    placeholder = { Text("Filter") },
                    singleLine = true,
                )
                LazyColumn {
                    itemsIndexed(shown, key = { _, it -> it.value.id }) { row, (index, channel) ->
                        LiveFocusRow(
                            (if (row == 0) Modifier.focusRequester(channelFocus) else Modifier)
                                .onFocusChanged(ConditionalInvoker({ focusedRow.intValue = it }, index, { mode.value = PickerMode.Channels })),
                            onClick = ChannelToggleAction(onPick, channel),
                        ) { LiveText(channel.name) }
                    }
                }
            }
        }
    }
}
