/*
 * Lets a coroutine context be used as an AutoCloseable: close cancels the Job in that context
 * without a cause, so try-with-resources cancels its work on exit.
 */
package unnamed;

public final class CloseableScope implements AutoCloseable, Scope {

    public final CoroutineContext context;

    public CloseableScope(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public void close() {
        JobKt.cancel$default(getCoroutineContext(), null, 1, null);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.context;
    }
}
