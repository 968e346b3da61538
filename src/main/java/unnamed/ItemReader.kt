package unnamed

public class ItemReader(
    private val list: List<Any?>,
) : (Int) -> Any? {
    public fun readItemAt(i: Int): Any? {
        // The item is read but no content type is given.
        list[i]
        return null
    }

    override fun invoke(p1: Int): Any? {
        return readItemAt(p1)
    }
}
