package unnamed

/** Calls [onIndex] with [index] and then [action] when [Settings2.visible] is set. */
class ConditionalInvoker(
    private val onIndex: Function1<Int, Unit>,
    private val index: Int,
    private val action: Function0<Unit>,
) : Function1<Settings2, Unit> {

    override fun invoke(p1: Settings2) {
        invokeIfVisible(p1)
    }

    fun invokeIfVisible(settings: Settings2) {
        if (settings.visible)
        {
            // The index is reported before the action runs; hidden settings skip both.
            onIndex.invoke(index)
            action.invoke()
        }
    }
}
