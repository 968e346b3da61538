/*
 * Handles a key event for one item: a key-down of enter calls retryWithDelayFromQueue with the
 * stored queue, index, scope and scroll controller and returns true, while any other key or action
 * returns false without side effects.
 */
package unnamed

import android.view.KeyEvent

class SelectKeyAction(
    private val queue: RetryQueue,
    private val index: Int,
    private val scope: CoroutineScope2,
    private val scrollController: ScrollController,
) : Callback1<KeyEventWrapper, Boolean> {
    fun matches(event: KeyEvent): Boolean {
        if (KeyActions.matches(KeyEventKeyCode.action(event), KeyActions.keyDown()) &&
            KeyCodes.matches(KeyEventKeyCode.code(event), KeyCodes.keys.enter())
        ) {
            AddonDetailUi.retryWithDelayFromQueue(queue, index, scope, scrollController)
            return true
        }
        return false
    }

    override fun invoke(wrapper: KeyEventWrapper): Boolean = matches(wrapper.event)
}
