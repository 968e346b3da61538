package unnamed

import androidx.compose.ui.focus.FocusState

/** Calls [onIndex] with [index] and then [action] when the focus state is focused. */
class ConditionalInvoker(
    private val onIndex: Function1<Int, Unit>,
    private val index: Int,
    private val action: Function0<Unit>,
) : Function1<FocusState, Unit> {

    override fun invoke(p1: FocusState) {
        invokeIfVisible(p1)
    }

    fun invokeIfVisible(settings: FocusState) {
        if (settings.isFocused)
        {
            // The index is reported before the action runs; hidden settings skip both.
            onIndex.invoke(index)
            action.invoke()
        }
    }
}
