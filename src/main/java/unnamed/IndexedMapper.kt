/*
 * Turns a numeric argument into a list index and passes that index and its item to keySelector.
 */
package unnamed

class IndexedMapper(
    private val keySelector: Function2<Int, Any?, Any?>,
    private val list: List<*>,
) : (Any?) -> Any? {

    fun invokeAt(i: Int): Any? {
        return keySelector.invoke(i, list[i])
    }

    override fun invoke(value: Any?): Any? {
        return invokeAt((value as Number).toInt())
    }
}
