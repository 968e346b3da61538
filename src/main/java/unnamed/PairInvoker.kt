/*
 * Wraps a callback and a fixed group and value pair into a no-argument function that passes the
 * pair's two parts to the callback when invoked.
 */
package unnamed

public class PairInvoker(
    private val onInvoke: (OptionGroup, OptionValue) -> Unit,
    private val item: Pair<OptionGroup, OptionValue>,
) : () -> Unit {
    public fun invokeWithPair() {
        onInvoke.invoke(item.first, item.second)
    }

    override fun invoke() {
        invokeWithPair()
    }
}
