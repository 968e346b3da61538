/*
 * Declares a loader that reports its buffered and next-load positions and its loading state,
 * accepts continueLoading and reevaluateBuffer calls, and signals requests through Callback.
 */
package unnamed;

public interface SequenceableLoader {

    public interface Callback {
        void onContinueLoadingRequested(SequenceableLoader source);
    }

    boolean continueLoading(androidx.media3.exoplayer.LoadingInfo loadingInfo);

    long getBufferedPositionUs();

    long getNextLoadPositionUs();

    boolean isLoading();

    void reevaluateBuffer(long positionUs);
}
