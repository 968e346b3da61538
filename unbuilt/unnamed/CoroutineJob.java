package unnamed;

import java.util.concurrent.CancellationException;

public interface CoroutineJob extends CoroutineContext.Element {
    public static final NonCancellableKey Key = NonCancellableKey.INSTANCE;

    public static abstract class JobDefaults {
        /**
         * Bit 0 of mask drops the given exception: mask 1 calls cancel(null), mask 0 calls
         * cancel(cancellationException).
         */
        public static void cancel(CoroutineJob job, CancellationException cancellationException, int mask, Object marker) {
            if (marker == null) {
                job.cancel((mask & 1) != 0 ? null : cancellationException);
                return;
            }
            // Any non-null marker raises an error instead of cancelling.
            Errors.raise("Super calls with default arguments not supported in this target, function: cancel");
        }

        /**
         * fold, get, minusKey and plus each pass the job through as the element to the Element
         * defaults.
         */
        public static Object fold(CoroutineJob job, Object initial, SuspendFunction2 operation) {
            return CoroutineContext.Element.DefaultImpls.fold(job, initial, operation);
        }

        public static CoroutineContext.Element get(CoroutineJob job, CoroutineContext.Key key) {
            return CoroutineContext.Element.DefaultImpls.get(job, key);
        }

        public static CoroutineContext minusKey(CoroutineJob job, CoroutineContext.Key key) {
            return CoroutineContext.Element.DefaultImpls.minusKey(job, key);
        }

        public static CoroutineContext plus(CoroutineJob job, CoroutineContext context) {
            return CoroutineContext.Element.DefaultImpls.plus(job, context);
        }
    }

    public static final class NonCancellableKey implements CoroutineContext.Key {
        /**
         * Singleton instance, used as the interface's Key.
         */
        public static final CoroutineJob.NonCancellableKey INSTANCE = new CoroutineJob.NonCancellableKey();
    }

    ChildLink attachChild(ChildNode child);

    void cancel(CancellationException cause);

    IteratorSequence getChildren();

    CancellationException getCancellationException();

    Disposable invokeOnCancel(Callback1 handler);

    boolean isActive();

    boolean isCancelled();

    boolean isCompleted();

    Object join(Continuation frame);

    Disposable invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, Callback1 handler);

    boolean start();
}
