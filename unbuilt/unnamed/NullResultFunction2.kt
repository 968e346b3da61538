/*
 * Shared single-instance callback that ignores its argument and always returns null.
 */
package unnamed

object NullResultFunction2 : Callback1 {
    override fun invoke(value: Any?): Any? = null
}
