/*
 * Coroutine that scrolls a list and then waits on one of four action holders. When hidden is
 * false, it scrolls thirdScroll and waits on fourthHolder or fifthHolder. When hidden is true, it
 * scrolls scrollController and waits on firstHolder or secondHolder. In each pair, the choice
 * depends on whether firstOffset is the default mode. Label records the step to continue from
 * after a suspension.
 */
package unnamed

class PlaybackSequenceCoroutine : SuspendTask, Callback2 {
    var label: Int = 0

    constructor(
        scrollController: ScrollController,
        firstOffset: Int,
        secondOffset: Int,
        firstHolder: ActionHolder,
        secondHolder: ActionHolder,
        thirdScroll: ScrollController,
        fourthHolder: ActionHolder,
        fifthHolder: ActionHolder,
        hidden: FlagState,
        completion: TaskContinuation?,
    ) : super(2, completion) {
        this.scrollController = scrollController
        this.firstOffset = firstOffset
        this.secondOffset = secondOffset
        this.firstHolder = firstHolder
        this.secondHolder = secondHolder
        this.thirdScroll = thirdScroll
        this.fourthHolder = fourthHolder
        this.fifthHolder = fifthHolder
        this.hidden = hidden
    }

    override fun create(input: Any?, completion: TaskContinuation): TaskContinuation =
        PlaybackSequenceCoroutine(scrollController, firstOffset, secondOffset, firstHolder, secondHolder,
            thirdScroll, fourthHolder, fifthHolder, hidden, completion)

    fun invoke(
        scope: TaskScope,
        completion: TaskContinuation,
    ): Any? = (create(scope, completion) as PlaybackSequenceCoroutine).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        var suspensionResult = result
        val COROUTINE_SUSPENDED = CoroutineMarkers.suspended()
        // Set once the second scroll controller has been scrolled.
        var scrolledSecond = false

        // Label 0 is the first entry. Labels 1 and 3 resume after the hidden and visible scrolls.
        // Labels 2 and 4 resume after the final waits and simply return Unit.
        when (this.label) {
            0 -> {
                CoroutineResults.throwOnFailure(suspensionResult)
                if (!isHidden(this.hidden)) {
                    // The scroll target is secondOffset when firstOffset matches the default mode,
                    // otherwise item 0. For example, secondOffset 5 scrolls to item 5 only in the
                    // default mode.
                    val idx = if (ModeKind.isSameMode(firstOffset, ModeKind.Companion.defaultMode())) secondOffset else 0
                    // Label is set before the call because the call may suspend. On resumption,
                    // label 3 routes straight to the fourth/fifth holder wait.
                    label = 3
                    if (ScrollController.scrollToItem(thirdScroll, idx, 0, this, 2, null) == COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    // The scroll finished without suspending, so control falls through to the same
                    // wait that label 3 would reach.
                    scrolledSecond = true
                } else {
                    val idx = if (ModeKind.isSameMode(firstOffset, ModeKind.Companion.defaultMode())) secondOffset else 0
                    label = 1
                    if (ScrollController.scrollToItem(scrollController, idx, 0, this, 2, null) == COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            }

            // Resuming after the hidden-branch scroll leaves scrolledSecond false, which leads to
            // the first/second holder wait.
            1 -> CoroutineResults.throwOnFailure(suspensionResult)
            2 -> {
                CoroutineResults.throwOnFailure(suspensionResult)
                return Unit
            }

            3 -> {
                CoroutineResults.throwOnFailure(suspensionResult)
                scrolledSecond = true
            }

            4 -> {
                CoroutineResults.throwOnFailure(suspensionResult)
                return Unit
            }

            else -> {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // Visible-branch wait: fourthHolder in the default mode, else fifthHolder. Label 4 makes a
        // later resumption simply finish.
        if (scrolledSecond) {
            val action = if (ModeKind.isSameMode(firstOffset, ModeKind.Companion.defaultMode())) fourthHolder
                         else fifthHolder
            label = 4
            suspensionResult = waitUntilReady(action, 0, this, 2, null)
            if (suspensionResult == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            return Unit
        }
        // Hidden-branch wait: firstHolder in the default mode, else secondHolder. Label 2 ends the
        // sequence on resumption.
        val action = if (ModeKind.isSameMode(firstOffset, ModeKind.Companion.defaultMode())) firstHolder
                     else secondHolder
        label = 2
        suspensionResult = waitUntilReady(action, 0, this, 2, null)
        if (suspensionResult == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        return Unit
    }

    override fun invoke(scope: Any?, completion: Any?): Any? =
        invoke(scope as TaskScope, completion as TaskContinuation)

    private val scrollController: ScrollController
    private val firstOffset: Int
    private val secondOffset: Int
    private val firstHolder: ActionHolder
    private val secondHolder: ActionHolder
    private val thirdScroll: ScrollController
    private val fourthHolder: ActionHolder
    private val fifthHolder: ActionHolder
    private val hidden: FlagState
}
