/*
 * Wraps a call to prefetchRows as a no-argument function, passing the captured rows, scope and
 * per-section maps with count - 1. Unlike the renderers' own previous-step callbacks, it has no
 * branch for count == 0, so a count of 0 passes -1.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package unnamed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class StepDown(
    private val count: Int,
    private val rows: List<Section>,
    private val scope: CoroutineScope,
    private val rowStates: MutableMap<Section, BringIntoViewRequester>,
    private val rowOffsets: MutableMap<Section, LazyListState>,
    private val scrollStates: MutableMap<Section, FocusRequester>,
) : () -> Unit {

    fun runStep() {
        prefetchRows(rows, scope, rowStates, rowOffsets, scrollStates, count - 1)
    }

    override fun invoke() {
        runStep()
    }
}
