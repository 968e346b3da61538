/*
 * Applies transform to the list item at a Number index; other arguments fail the cast.
 */
package unnamed

internal class IndexedListMapper(
    private val transform: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = transform(items[(index as Number).toInt()])
}
