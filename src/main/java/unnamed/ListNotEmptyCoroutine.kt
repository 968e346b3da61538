/*
 * Suspending check that returns true when the list has any elements.
 */
package unnamed

suspend fun invokeForList(list: List<*>): Boolean {
    return list.isNotEmpty()
}
