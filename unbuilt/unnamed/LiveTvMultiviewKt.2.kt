/*
 * Moves the live TV multiview selection through a list of groups or items, and fetches another
 * page in a coroutine when a move runs past the loaded list. All the functions work on
 * MutableState holders passed in by the caller, so the channel, group, title, scroll and flag
 * states are shared between them. These states are changed through reset and apply helpers rather
 * than assigned here. navigateToItem chooses between applying a title locally, prefetchPageWindow
 * and loadPageAsync. loadPageAsync cancels the stored pending job before storing a new one, and
 * drops results whose key changed while loading.
 */
package unnamed

import kotlinx.coroutines.launch

public fun navigateToItem(
  list: List<GroupItem>,
  scrollController: ScrollController,
  textState: MutableState<Any?>,
  pageResultState: MutableState<Any?>,
  channelState: MutableState<Any?>,
  groupState: MutableState<Any?>,
  titleState: MutableState<Any?>,
  scrollState: MutableState<Any?>,
  flagState: MutableState<Any?>,
  scope: CoroutineScope2,
  stateReader: StateReader,
  pendingJobState: MutableState<Any?>,
  provider: CandidateProvider,
  offset: Int,
): Unit {
  val currentIndex: Int?
  if (list.isEmpty()) return
  // Searches the list by name for the current text value, leaving foundIndex at -1 when nothing
  // matches.
  val iterator = list.iterator()
  var foundIndex: Int = 0
  while (true) {
    if (!iterator.hasNext()) {
      foundIndex = -1
      break
    }
    // With duplicate names, the first match wins.
    if (iterator.next().name == getTextValue(textState)) {
      break
    }
    foundIndex++
  }
  val found: Int = foundIndex
  if (found >= 0) {
    currentIndex = found
  } else {
    currentIndex = null
  }
  val baseIndex: Int
  // With no match, the move starts from the first visible row, or from 0 if no row is visible.
  if (currentIndex != null) {
    baseIndex = currentIndex
  } else {
    val firstVisible: VisibleItemInfo? = scrollController.state.visibleItems.firstOrNull()
    var visibleIndex: Int? = null
    if (firstVisible != null) {
      visibleIndex = firstVisible.index
    }
    baseIndex = visibleIndex ?: 0
  }
  // For example, if the item at index 1 matches and offset is -1, the target is 0, which is in
  // range and goes straight to applyTitleAt.
  val targetIndex: Int = baseIndex + offset
  val pageResult: PageResult? = getPageResult(pageResultState)
  // Out of range means either past the end, handled by the first branch, or negative, handled by
  // the else-if chain below.
  if (targetIndex < 0 || targetIndex >= list.size) {
    if (targetIndex > list.lastIndex) {
      // Past the end, the page flags are checked in this order: hasPrevious, then hasNext,
      // otherwise wrap to index 0. With a null pageResult it always wraps.
      if (pageResult != null && pageResult.hasPrevious) {
        prefetchPageWindow(
          scope = scope,
          pageResultState = pageResultState,
          stateReader = stateReader,
          pendingJobState = pendingJobState,
          provider = provider,
          scrollState = scrollState,
          channelState = channelState,
          groupState = groupState,
          titleState = titleState,
          flagState = flagState,
          fromEnd = true,
        )
      } else if (pageResult != null && pageResult.hasNext) {
        loadPageAsync(
          scope = scope,
          stateReader = stateReader,
          pendingJobState = pendingJobState,
          provider = provider,
          pageResultState = pageResultState,
          scrollState = scrollState,
          channelState = channelState,
          groupState = groupState,
          titleState = titleState,
          flagState = flagState,
          fromEnd = false,
        )
      } else {
        applyTitleAt(
          list = list,
          channelState = channelState,
          groupState = groupState,
          titleState = titleState,
          scrollState = scrollState,
          flagState = flagState,
          index = 0,
          forward = false,
        )
      }
    } else if (pageResult != null && pageResult.hasNext) {
      // Here the target is negative. The flags are checked hasNext first, then hasPrevious,
      // otherwise wrap to the last index.
      prefetchPageWindow(
        scope = scope,
        pageResultState = pageResultState,
        stateReader = stateReader,
        pendingJobState = pendingJobState,
        provider = provider,
        scrollState = scrollState,
        channelState = channelState,
        groupState = groupState,
        titleState = titleState,
        flagState = flagState,
        fromEnd = false,
      )
    } else if (pageResult != null && pageResult.hasPrevious) {
      loadPageAsync(
        scope = scope,
        stateReader = stateReader,
        pendingJobState = pendingJobState,
        provider = provider,
        pageResultState = pageResultState,
        scrollState = scrollState,
        channelState = channelState,
        groupState = groupState,
        titleState = titleState,
        flagState = flagState,
        fromEnd = true,
      )
    } else {
      applyTitleAt(
        list = list,
        channelState = channelState,
        groupState = groupState,
        titleState = titleState,
        scrollState = scrollState,
        flagState = flagState,
        index = list.lastIndex,
        forward = false,
      )
    }
  } else {
    // forward is true only for a positive offset, so an offset of 0 counts as not forward.
    applyTitleAt(
      list = list,
      channelState = channelState,
      groupState = groupState,
      titleState = titleState,
      scrollState = scrollState,
      flagState = flagState,
      index = targetIndex,
      forward = offset > 0,
    )
  }
}

public fun navigateTo(
  list: List<GroupItem>,
  scrollController: ScrollController,
  textState: MutableState<Any?>,
  pageResultState: MutableState<Any?>,
  channelState: MutableState<Any?>,
  groupState: MutableState<Any?>,
  titleState: MutableState<Any?>,
): Unit {
  // Passes the same list and state holders to applyCurrentPage unchanged.
  applyCurrentPage(
    list = list,
    scrollController = scrollController,
    textState = textState,
    pageResultState = pageResultState,
    channelState = channelState,
    groupState = groupState,
    titleState = titleState,
  )
}

public fun onSelectionDone(
  item: GroupItem?,
  callback: Callback1,
  flagValueState: MutableState<Any?>,
  flagState: MutableState<Any?>,
  indexState: IndexState,
  readyState: MutableState<Any?>,
): Unit {
  // The flags, index and ready state are reset even when item is null, and before the callback
  // runs.
  setFlagValue2(flagValueState, true)
  setFlag(flagState, true)
  setIndex(indexState, -1)
  setReadyValue(readyState, false)
  if (item != null) {
    callback.invoke(item)
  }
}

public fun getIndex3(indexState: IndexState): Int = indexState.index

public fun moveSelection(
  list: List<ItemScope>,
  index: Int,
  stringState: MutableState<Any?>,
  channelState: MutableState<Any?>,
  groupState: MutableState<Any?>,
  titleState: MutableState<Any?>,
  direction: Int,
): Unit {
  if (list.isEmpty()) return
  // Prefers the position whose id matches the string state and falls back to the given index. For
  // example, with three items, no match and index 0, a negative direction gives 2.
  val resolvedIndex: Int = list.indexOfFirst { it.id == getStringValue(stringState) }.takeIf { it >= 0 } ?: index
  // Wraps around at both ends of the list
  val next: Int = if (direction < 0) {
    // A direction of 0 takes the forward branch.
    if (resolvedIndex <= 0) list.lastIndex else resolvedIndex - 1
  } else {
    if (resolvedIndex >= list.lastIndex) 0 else resolvedIndex + 1
  }
  resetGroupFiltersAt(list, channelState, groupState, titleState, next)
}

public fun showText(
  channelState: MutableState<Any?>,
  groupState: MutableState<Any?>,
  titleState: MutableState<Any?>,
  text: String,
): Unit = resetGroupFilters(channelState, groupState, titleState, text)

public fun unit(): Unit = Unit

public fun setIndex3(
  indexState: IndexState,
  value: Int,
): Unit {
  indexState.index = value
}

public fun loadPageAsync(
  scope: CoroutineScope2,
  stateReader: StateReader,
  pendingJobState: MutableState<Any?>,
  provider: CandidateProvider,
  pageResultState: MutableState<Any?>,
  scrollState: MutableState<Any?>,
  channelState: MutableState<Any?>,
  groupState: MutableState<Any?>,
  titleState: MutableState<Any?>,
  flagState: MutableState<Any?>,
  fromEnd: Boolean,
): Unit {
  // The key read here drives both the request and the staleness check after loading.
  val requestKey: String = readX84Value(stateReader).key
  // Cancels the previous load before launching a new one, so an older job is not left running
  // alongside it.
  getPendingJob(pendingJobState)?.cancel()
  setPendingJob(pendingJobState, scope.launch {
    // fromEnd resolves the offset for the key. Otherwise the page starting at 0 is fetched. Both
    // ask for 100 entries.
    val page: PageResult = if (fromEnd) {
      provider.resolveOffset(requestKey, 100)
    } else {
      provider.fetchPage(requestKey, 0, 100)
    }
    // Drop the result if the key changed while loading
    if (toStateFlow(stateReader).key != requestKey) return@launch
    setSelection(pageResultState, page)
    storeScrollState(scrollState, ScrollKind.Channels)
    // The target is the last group when loading from the end, and the first otherwise. With no
    // groups, or a null name, the selection and scroll kind are still stored, but the channel
    // state is not reset.
    val candidate: GroupItem? = if (fromEnd) page.groups.lastOrNull() else page.groups.firstOrNull()
    candidate?.name?.let { targetTitle ->
      resetChannelStateWithDefaults(
        channelState = channelState,
        groupState = groupState,
        titleState = titleState,
        scrollState = scrollState,
        flagState = flagState,
        text = targetTitle,
        flagValue = false,
      )
    }
  })
}

/**
 * Passes the index on with no wrapping or bounds check of its own.
 */
public fun moveToIndex(
  list: List<Any?>,
  channelState: MutableState<Any?>,
  groupState: MutableState<Any?>,
  titleState: MutableState<Any?>,
  index: Int,
): Unit = resetGroupFiltersAt(list, channelState, groupState, titleState, index)

// Re-invokes the multiview content on recomposition
public fun recomposeLiveTvMultiview(
  provider: CandidateProvider,
  callback: Callback1,
  onBack: Callback0,
  changed: Int,
  composer: UiComposer,
  mask: Int,
): Unit {
  // Sets the lowest bit of changed before merging, so for example 4 becomes 5.
  LiveTvMultiview(provider, callback, onBack, composer, mergeChangedFlags(changed or 1))
  return Unit
}

/**
 * Throws if the stored value is null or not a Boolean.
 */
public fun isChecked(state: MutableState<Any?>): Boolean = state.value as Boolean
