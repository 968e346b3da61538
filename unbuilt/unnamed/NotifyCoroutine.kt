/*
 * One-step coroutine that reads the timer action from state and, if one is present, calls it with
 * value.
 */
package unnamed

class NotifyCoroutine : SuspendTask, Callback2 {
    var label: Int = 0

    constructor(value: ScreenEvent, state: StateReader, completion: TaskContinuation?) : super(2, completion) {
        this.value = value
        this.state = state
    }

    /**
     * Builds a fresh instance sharing value and state but bound to the new completion. The invoke
     * below runs it at once.
     */
    override fun create(input: Any?, completion: TaskContinuation): TaskContinuation =
        NotifyCoroutine(value, state, completion)

    fun invoke(scope: TaskScope, completion: TaskContinuation): Any? =
        (create(scope, completion) as NotifyCoroutine).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        var suspensionResult = result
        CoroutineMarkers.suspended()

        // Label is never advanced, so the body runs once without suspending and returns Unit. Any
        // label other than 0 reports an illegal state and returns null.
        when (this.label) {
            0 -> {
                CoroutineResults.throwOnFailure(suspensionResult)
                getTimerAction(state)?.invoke(value)
            }

            else -> {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return Unit
    }

    override fun invoke(scope: Any?, completion: Any?): Any? =
        invoke(scope as TaskScope, completion as TaskContinuation)

    private val value: ScreenEvent
    private val state: StateReader
}
