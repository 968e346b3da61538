/*
 * Singleton function that ignores its argument and always returns null.
 */
package unnamed

internal object NullResultFunction : Function1<Any?, Nothing?> {
    override fun invoke(ignored: Any?): Nothing? = null
}
