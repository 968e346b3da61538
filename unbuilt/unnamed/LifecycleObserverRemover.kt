/*
 * On dispose, passes the stored observer to the owner's lifecycle.
 */
package unnamed

import androidx.lifecycle.k

internal class LifecycleObserverRemover(
    private val owner: t23,
    private val observer: k
) : InputHandler {
    override fun dispose() { owner.getLifecycle().d(observer) }
}
