/*
 * Requests focus 80 ms after start, then waits 650 ms more and sets focusRequested unless skip has
 * been set in the meantime.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.prefetchCoroutine(
    holder: FocusRequester,
    skip: MutableState<Boolean>,
    focusRequested: MutableState<Boolean>
) {
    delay(80)
    // runCatching swallows the IllegalStateException that requestFocus throws when the requester
    // is not attached yet.
    runCatching { holder.requestFocus() }
    delay(650)
    if (!skip.value) focusRequested.value = true
}
