/*
 * Turns a numeric argument into an Int index and reads the wrapped list at that position.
 */
package unnamed

class IndexGetter(private val listField: List<Any?>) : (Any?) -> Any? {
    
    fun readAt(index: Int): Any? {
        listField[index]
        return null
    }
    
    override fun invoke(value: Any?): Any? {
        return readAt((value as Number).toInt())
    }
}
