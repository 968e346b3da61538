package unnamed

import androidx.compose.runtime.MutableState

/**
 * Click callback for a source row that writes name into selectedSource before calling onSelect, so
 * the callback sees the new selection.
 */
class ItemClickAction(
    private val name: String,
    private val onSelect: (StreamInfo) -> Unit,
    private val stream: StreamInfo,
    private val selectedSource: MutableState<String>,
) : () -> Unit {
    fun click() {
        selectedSource.value = name
        onSelect.invoke(stream)
    }

    override fun invoke() {
        click()
    }
}
