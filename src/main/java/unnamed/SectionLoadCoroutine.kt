@file:OptIn(ExperimentalFoundationApi::class)

package unnamed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun loadSection(rowStates: MutableMap<Section, BringIntoViewRequester>, section: Section) {
    // The row state is looked up from the given map on every call, not cached.
    val rowState = sectionBringIntoViewRequester(rowStates, section)
    // Called with its single parameter left at its default.
    rowState.bringIntoView()
}
