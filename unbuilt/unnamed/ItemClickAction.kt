package unnamed

import androidx.compose.runtime.MutableState

class ItemClickAction(
    private val name: String,
    private val onSelect: Callback1<StreamInfo, Unit>,
    private val stream: StreamInfo,
    private val selectedSource: MutableState<String>,
) : Callback0 {
    fun click() {
        // The selection is stored before onSelect runs, so the callback can read the new value.
        AddonDetailUi.setStringState(selectedSource, name)
        onSelect.invoke(stream)
    }

    override fun invoke() {
        click()
    }
}
