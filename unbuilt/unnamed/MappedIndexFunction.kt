package unnamed

class MappedIndexFunction(
    private val mapper: Callback1,
    private val items: List<Any?>,

) : Callback1 {
    fun itemAt(index: Int): Any? = mapper.invoke(items[index])

    /**
     * The mapper runs on every call, and an index outside the list throws.
     */
    override fun invoke(value: Any?): Any? = itemAt(((value as Number).toInt()))
}
