/*
 * Coroutine that waits on actionHolder once and then completes. Label tracks whether that wait has
 * already been entered.
 */
package unnamed

class ResumeFirstCoroutine : SuspendTask, Callback2 {
    var label: Int = 0

    constructor(actionHolder: ActionHolder, completion: TaskContinuation?) : super(2, completion) {
        this.actionHolder = actionHolder
    }

    override fun create(input: Any?, completion: TaskContinuation): TaskContinuation =
        ResumeFirstCoroutine(actionHolder, completion)

    fun invoke(
        scope: TaskScope,
        completion: TaskContinuation,
    ): Any? = (create(scope, completion) as ResumeFirstCoroutine).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        var suspensionResult = result
        val COROUTINE_SUSPENDED = CoroutineMarkers.suspended()

        when (this.label) {
            0 -> {
                CoroutineResults.throwOnFailure(suspensionResult)
                // Label becomes 1 before the call that may suspend, so resumption goes to the case
                // that only checks for failure. If the wait completes immediately, control falls
                // through to return Unit.
                label = 1
                if (waitUntilReady(this.actionHolder, 0, this, 2, null) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }

            1 -> CoroutineResults.throwOnFailure(suspensionResult)
            else -> {
                // Any label other than 0 or 1 means the coroutine was resumed out of order, so it
                // reports an illegal state and returns null.
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return Unit
    }

    override fun invoke(scope: Any?, completion: Any?): Any? =
        invoke(scope as TaskScope, completion as TaskContinuation)

    private val actionHolder: ActionHolder
}
