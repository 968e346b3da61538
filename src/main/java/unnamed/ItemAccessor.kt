package unnamed

public class ItemAccessor(
    private val list: List<Any?>,
) : (Int) -> Any? {
    /**
     * Always returns null; the list read still throws for an out-of-range index.
     */
    public fun getItemAt(i: Int): Any? {
        // The item is read but no content type is given.
        list[i]
        return null
    }

    override fun invoke(p1: Int): Any? {
        return getItemAt(p1)
    }
}
