/*
 * Suspending function that returns MergeFunctions.merge's result for the list and both maps.
 */
package unnamed

suspend fun mergeSuspend(
    list: List<*>,
    first: Map<*, *>,
    second: Map<*, *>
): Any? {
    return MergeFunctions.merge(list, first, second)
}
