package unnamed

/**
 * Ignores its argument and always returns null, whatever is passed in.
 */
object NullResultFunction : Callback1 {
    override fun invoke(value: Any?): Any? = null
}
