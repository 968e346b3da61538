package unnamed;

import android.os.Looper;

public interface DrmSessionManager {
    public interface SessionReference {
        /**
         * A shared reference whose release does nothing.
         */
        SessionReference NO_OP = () -> {
        };

        void release();
    }

    void setPlayerId(Looper playbackLooper, LogSession logSession);

    DrmSession createSession(DrmEventListener.Dispatcher mediaPeriodId, StreamFormat format);

    int getCryptoType(StreamFormat format);

    default void prepare() {
    }

    default SessionReference createSessionReference(DrmEventListener.Dispatcher mediaPeriodId, StreamFormat format) {
        return SessionReference.NO_OP;
    }

    default void release() {
    }


    DrmSessionManager NO_OP = new DrmSessionManager() {
        public void setPlayerId(Looper looper, LogSession logSession) {
        }

        public DrmSession createSession(DrmEventListener.Dispatcher mediaPeriodId, StreamFormat format) {
            // Content without drm data gets no session. Otherwise an error-state session is
            // returned instead of a working one.
            if (format.drmData == null) {
                return null;
            }
            return new ErrorStateSession(new DrmSession.SessionException(new UnsupportedDrmError(1), 6001));
        }

        public int getCryptoType(StreamFormat format) {
            // Reports 1 only when drm data is present, otherwise 0.
            return format.drmData != null ? 1 : 0;
        }
    };
}
