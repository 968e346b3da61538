/*
 * Declares how DRM sessions are created for a Format and how its crypto type is reported, with
 * do-nothing defaults for prepare, release and session references. NO_OP handles content without
 * DRM support: a format lacking drmInitData gets no session and type 0, while any format with
 * drmInitData gets type 1 and a session that is already in an error state.
 */
package unnamed;

import android.os.Looper;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.ErrorStateDrmSession;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

public interface DrmSessionManager {
    public interface SessionReference {
        /**
         * Shared reference whose release does nothing; the default createSessionReference returns
         * it, so callers can release every reference the same way.
         */
        SessionReference NO_OP = () -> {
        };

        void release();
    }

    void setPlayerId(Looper playbackLooper, LogSession logSession);

    DrmSession createSession(DrmSessionEventListener.EventDispatcher mediaPeriodId, Format format);

    int getCryptoType(Format format);

    default void prepare() {
    }

    default SessionReference createSessionReference(DrmSessionEventListener.EventDispatcher mediaPeriodId, Format format) {
        return SessionReference.NO_OP;
    }

    default void release() {
    }


    DrmSessionManager NO_OP = new DrmSessionManager() {
        public void setPlayerId(Looper looper, LogSession logSession) {
        }

        public DrmSession createSession(DrmSessionEventListener.EventDispatcher mediaPeriodId, Format format) {
            // Returning null here, rather than an error session, leaves formats without
            // drmInitData with no session at all.
            if (format.drmInitData == null) {
                return null;
            }
            return new ErrorStateDrmSession(new DrmSession.DrmSessionException(new UnsupportedDrmException(1), 6001));
        }

        public int getCryptoType(Format format) {
            return format.drmInitData != null ? 1 : 0;
        }
    };
}
