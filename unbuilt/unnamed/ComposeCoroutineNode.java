/*
 * A coroutine job that starts lazily: the constructor only builds the continuation, with this job
 * as receiver and completion, and onStart starts it.
 */
package unnamed;

public final class ComposeCoroutineNode extends CoroutineJob {
    public final ContinuationHandle scope;

    public ComposeCoroutineNode(ExecutionContext coroutineContext, SuspendFunction2 suspendFunction2) {
        super(coroutineContext, false);
        this.scope = CoroutineStarter.createUnintercepted(suspendFunction2, this, this);
    }

    @Override
    public void onStart() {
        CancellableStarter.start(this.scope, this);
    }
}
