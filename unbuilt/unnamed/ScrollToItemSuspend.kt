package unnamed

import androidx.compose.runtime.State

public class ScrollToItemSuspend(
    private val baseIndex: Int,
    private val source: State<GuideData>,
    private val offset: TimedSource,
    private val step: Int,
) {
    public suspend fun invokeSuspend() {
        val data = getGuideData(source)
        // Enabled entries come before the target; the search entry is not counted.
        val padding: Int = data.items.count { it.isEnabled && it.id != "__search__" }
        val index = padding + baseIndex
        // Failures are swallowed, cancellation included; e.g. 3 counted entries, baseIndex 2, step
        // 40 scrolls by 200.
        runCatching {
            offset.scroll(step * index)
        }
    }
}
