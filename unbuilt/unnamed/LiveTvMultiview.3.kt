/*
 * Builds a two-column picker, with a groups list beside the channels of the selected group, and
 * keeps all picker state in remembered holders created at the top. Two keyed effects retry
 * focusing a row whenever a group or channel focus target is pending, and a third restores focus
 * once focusRequestTick moves off 0. A further effect passes group and channel-index changes to
 * syncSelection, and a collector on the channel list feeds ChannelScrollCollector. Key events go
 * to move, switch or back helpers that take the same holders.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

// Multiview channel picker: a groups column and a channels column. Effects move focus to
// pending group or channel targets, restore the selection and follow the channel list scroll.
@Composable
fun MultiviewChannelPicker(
    viewModel: CandidateProvider,
    onChannelSelected: (Channel) -> Unit,
    onBack: () -> Unit,
) {
    val groupsState = ms1.c(viewModel.groupsUiStateFlow)
    val groupsListState = zy2.c()
    val channelsListState = zy2.c()
    val scope = rememberCoroutineScope()

    // The "__search__" group is removed here, so every index into groups, selectedGroupIndex
    // included, counts only the remaining groups.
    val groups = groupsUiState(groupsState).groups.filter { it.id != "__search__" }
    // coerceAtLeast(0) turns an unmatched selectedGroupId (-1) into 0, so the first group stands
    // in. With an empty list the index is still 0, which is why later lookups use getOrNull.
    val selectedGroupIndex =
        groups.indexOfFirst { it.id == groupsUiState(groupsState).selectedGroupId }.coerceAtLeast(0)

    // Focus requesters are keyed by group or channel id, and the row content builders and focus
    // effects share these maps.
    val groupFocusRequesters = remember { LinkedHashMap<String, mu1>() }
    val channelFocusRequesters = remember { LinkedHashMap<String, mu1>() }
    // The picker opens with the channels pane active.
    val pane = remember { wo6.j(PickerPane.Channels) }
    val focusedGroupId = remember { wo6.j<String?>(null) }
    val focusedChannelId = remember { wo6.j<String?>(null) }
    val channelFocusTarget = remember { wo6.j<String?>(null) }
    val alignToBottom = remember { wo6.j(false) }
    val scrollWithContext = remember { wo6.j(false) }
    val groupFocusTarget = remember { wo6.j<String?>(null) }
    val pickerFocused = remember { wo6.j(false) }
    // Starts at 0, and the restore effect ignores 0, so nothing is restored until a focus change
    // bumps the tick.
    val focusRequestTick = remember { ao6.a(0) }
    val channelPage = remember { wo6.j<ChannelPage?>(null) }
    val pendingChannelLoad = remember { wo6.j<Any?>(null) }
    // Stays true only until the first selection sync reads it.
    val initialLoad = remember { wo6.j(true) }

    // A missing page yields an empty list, so the effects and key handlers never see null
    // channels.
    val channels = channelPageOf(channelPage)?.channels ?: emptyList()

    // Retries for up to 30 frames until the pending channel row takes focus.
    eh1.g(channelFocusTargetOf(channelFocusTarget), channelPageOf(channelPage), paneOf(pane)) {
        // Reads the holders fresh instead of the effect keys, so a target that was cleared, or a
        // pane that was switched, stops the attempt.
        val target = currentChannelFocusTarget(channelFocusTarget) ?: return@g
        if (currentPane(pane) != PickerPane.Channels) return@g
        var focused = false
        repeat(30) {
            if (focused) return@repeat
            // The index is looked up again on every attempt, because the page can be replaced
            // while the retries run.
            val index = currentChannelPage(channelPage)?.channels?.indexOfFirst { it.id == target } ?: -1
            if (index >= 0) {
                runCatching {
                    val layoutInfo = channelsListState.A()
                    val visible = layoutInfo.l().any { it.index == index }
                    // Worked example with target index 10. With scrollWithContext it scrolls to 7,
                    // keeping three rows above. If the row is already in the list it does not
                    // scroll (-1). With alignToBottom and five entries it scrolls to 10-5+1 = 6,
                    // so the row lands last. Otherwise it scrolls to 10.
                    val scrollIndex = when {
                        isScrollWithContext(scrollWithContext) -> (index - 3).coerceAtLeast(0)
                        visible -> -1
                        isAlignToBottom(alignToBottom) && index > 0 ->
                            (index - layoutInfo.l().size.coerceAtLeast(1) + 1).coerceAtLeast(0)
                        else -> index
                    }
                    // -1 means no scroll is needed.
                    if (scrollIndex >= 0) {
                        channelsListState.O(scrollIndex)
                    }
                }
                // If this check fails, the whole effect returns and leaves the target set.
                if (!tq0.g(this)) return@g
                // An exception from the focus request counts as one failed attempt and does not
                // end the loop.
                focused = runCatching {
                    channelFocusRequester(channelFocusRequesters, target).f()
                }.getOrDefault(false)
            }
            if (!focused) {
                in4.c { }
            }
        }
        // The target is cleared only on success. After 30 failures it stays set, and the effect
        // retries only when one of its keys changes.
        if (focused) {
            setFocusedChannelId(focusedChannelId, target)
            setChannelFocusTarget(channelFocusTarget, null)
        }
    }

    // Retries for up to 30 frames until the pending group row takes focus.
    eh1.g(groupFocusTargetOf(groupFocusTarget), groups, paneOf(pane)) {
        val target = currentGroupFocusTarget(groupFocusTarget) ?: return@g
        if (currentPane(pane) != PickerPane.Groups) return@g
        // Unlike the channel effect, the index is computed once from the groups captured at
        // launch. A -1 skips scrolling, but focus is still attempted.
        val index = groups.indexOfFirst { it.id == target }
        var focused = false
        repeat(30) {
            if (focused) return@repeat
            if (index >= 0) {
                runCatching {
                    // Scrolls only when the row's index is absent from the listed entries, so a
                    // row already shown keeps its position.
                    if (groupsListState.A().l().none { it.index == index }) {
                        groupsListState.O(index)
                    }
                }
            }
            if (!tq0.g(this)) return@g
            focused = runCatching {
                groupFocusRequester(groupFocusRequesters, target).f()
            }.getOrDefault(false)
            if (!focused) {
                in4.c { }
            }
        }
        if (focused) {
            setFocusedGroupId(focusedGroupId, target)
            setGroupFocusTarget(groupFocusTarget, null)
        }
    }

    // On a focus request, restores focus to the remembered row of the active pane.
    eh1.e(focusRequestTickOf(focusRequestTick)) {
        if (currentFocusRequestTick(focusRequestTick) == 0) return@e
        in4.c { }
        // Restoring only when no target is pending keeps this effect from overriding a focus move
        // that is already in progress.
        if (currentChannelFocusTarget(channelFocusTarget) == null && currentGroupFocusTarget(groupFocusTarget) == null) {
            if (currentPane(pane) == PickerPane.Groups) {
                // Falls back from the last focused group to the selected group.
                val groupId = focusedGroupIdOf(focusedGroupId) ?: groups.getOrNull(selectedGroupIndex)?.id
                if (groupId != null) {
                    focusGroup(channelFocusTarget, pane, groupFocusTarget, groupId)
                } else if (groups.isNotEmpty()) {
                    focusGroupAt(groups, channelFocusTarget, pane, groupFocusTarget, selectedGroupIndex)
                }
            } else {
                // A remembered channel is reused only if it is still in the current page.
                // Otherwise the first listed entry's index, clamped to 0..lastIndex, picks the
                // row; for example, index 12 on an 8-channel page picks index 7.
                val remembered = focusedChannelIdOf(focusedChannelId)?.takeIf { id -> channels.any { it.id == id } }
                val channelId = remembered ?: run {
                    val firstVisible = channelsListState.A().l().firstOrNull()
                    channels.getOrNull(
                        (firstVisible?.index ?: 0).coerceIn(0, channels.lastIndex.coerceAtLeast(0))
                    )?.id
                }
                if (channelId != null) {
                    // If there is no channel at all, focus falls back to the selected group
                    // instead.
                    focusChannel(groupFocusTarget, alignToBottom, scrollWithContext, pane, channelFocusTarget, channelId, false)
                } else if (groups.isNotEmpty()) {
                    focusGroupAt(groups, channelFocusTarget, pane, groupFocusTarget, selectedGroupIndex)
                }
            }
        }
    }

    val channelIndexState = ms1.c(viewModel.channelIndexFlow)
    eh1.f(groupsUiState(groupsState).selectedGroupId, channelIndexOf(channelIndexState)) {
        // Reads the flag and clears it before syncing, so only the first run passes initial as
        // true.
        val initial = isInitialLoad(initialLoad)
        setInitialLoad(initialLoad, false)
        syncSelection(
            scope, pendingChannelLoad, viewModel, selectedGroupIndex, groupsState, channelPage, groupFocusTarget,
            alignToBottom, scrollWithContext, pane, channelFocusTarget, groups, initial
        )
    }

    // Restarts whenever the list state or page changes. It emits the last entry's index, or 0 when
    // the list is empty, to ChannelScrollCollector, which also receives the page holder, the
    // pending load and the view model.
    eh1.f(channelsListState, channelPageOf(channelPage)) {
        wo6.r { channelsListState.A().l().lastOrNull()?.index ?: 0 }
            .collect(ChannelScrollCollector(channels, scope, channelPage, groupsState, pendingChannelLoad, viewModel))
    }

    // The focus callback passes the picker's focus state along with the tick holder, whose changes
    // drive the restore effect above.
    val pickerModifier = ht1.a(wr.d(hm6.f(wm4.a_4), n90.k(n90.b.a(), 0.82f))) { focusState ->
        onPickerFocusChanged(pickerFocused, focusRequestTick, focusState)
    }
    // Events that fail the first type check return false and stay unhandled.
    val keyModifier = hp2.b(pickerModifier) { event ->
        if (ep2.b(event) != dp2.a.a()) return@b false
        // Handled keys return true. Two keys move by -1 or 1 within the active pane, and each
        // pane-switch key acts only from the opposite pane; any other key returns false.
        when (ep2.a(event)) {
            yo2.b.b() -> onBack()
            yo2.b.o() -> if (currentPane(pane) == PickerPane.Groups) {
                moveGroupSelection(groups, selectedGroupIndex, focusedGroupId, channelFocusTarget, pane, groupFocusTarget, -1)
            } else {
                moveChannelSelection(
                    channels, channelsListState, focusedChannelId, channelPage, groupFocusTarget, alignToBottom,
                    scrollWithContext, pane, channelFocusTarget, scope, groupsState, pendingChannelLoad, viewModel, -1
                )
            }
            yo2.b.l() -> if (currentPane(pane) == PickerPane.Groups) {
                moveGroupSelection(groups, selectedGroupIndex, focusedGroupId, channelFocusTarget, pane, groupFocusTarget, 1)
            } else {
                moveChannelSelection(
                    channels, channelsListState, focusedChannelId, channelPage, groupFocusTarget, alignToBottom,
                    scrollWithContext, pane, channelFocusTarget, scope, groupsState, pendingChannelLoad, viewModel, 1
                )
            }
            yo2.b.m() -> if (currentPane(pane) == PickerPane.Channels) {
                switchToGroups(groups, selectedGroupIndex, groupsState, channelFocusTarget, pane, groupFocusTarget)
            }
            yo2.b.n() -> if (currentPane(pane) == PickerPane.Groups) {
                switchToChannels(channels, channelsListState, groupFocusTarget, alignToBottom, scrollWithContext, pane, channelFocusTarget)
            }
            else -> return@b false
        }
        true
    }

    // The groups column is 240 wide and the channels column 460, in the units passed to vc1.l.
    Box(modifier = keyModifier, contentAlignment = m8.a_4.o()) {
        Row(
            modifier = hm6.d(wm4.a_4.b(m8.a_4.e())),
            horizontalArrangement = am.a.g(),
            verticalAlignment = m8.a_4.l(),
        ) {
            Column(
                modifier = p65.m(wr.d(hm6.r(hm6.d(wm4.a_4), vc1.l(240.0f)), m45.a.a().R()), vertical = vc1.l(16.0f)),
                verticalArrangement = am.a.h(),
                horizontalAlignment = m8.a_4.k(),
            ) {
                hn3.I("Groups", p65.l(wm4.a_4, vc1.l(16.0f), vc1.l(4.0f)), fontSize = cb7.e(16), fontWeight = qw1.o.a())
                vq6.a(hm6.i(wm4.a_4, vc1.l(6.0f)))
                js2.c(hm6.h(wm4.a_4), groupsListState, verticalArrangement = am.a.o(vc1.l(2.0f))) {
                    groupListContent(groups, viewModel, groupsState, groupFocusRequesters, focusedGroupId, pane, this)
                }
            }
            Column(
                modifier = p65.m(wr.d(hm6.r(hm6.d(wm4.a_4), vc1.l(460.0f)), m45.a.a().e()), vertical = vc1.l(16.0f)),
                verticalArrangement = am.a.h(),
                horizontalAlignment = m8.a_4.k(),
            ) {
                // The title uses the selected group's name and falls back to "Channels" when
                // selectedGroupId matches no group, such as the filtered "__search__" group.
                val selectedGroup = groups.firstOrNull { it.id == groupsUiState(groupsState).selectedGroupId }
                hn3.I(selectedGroup?.name ?: "Channels", p65.l(wm4.a_4, vc1.l(16.0f), vc1.l(4.0f)), fontSize = cb7.e(16), fontWeight = qw1.o.a())
                vq6.a(hm6.i(wm4.a_4, vc1.l(6.0f)))
                // Channel rows receive the requester map that the channel focus effect reads by
                // target id, along with the focusedChannelId and pane holders.
                js2.c(hm6.f(wm4.a_4), channelsListState, verticalArrangement = am.a.o(vc1.l(2.0f))) {
                    channelListContent(channels, onChannelSelected, channelFocusRequesters, focusedChannelId, pane, this)
                }
            }
        }
    }
}
