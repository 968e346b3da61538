package unnamed;

import android.media.MediaCodec;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

/**
 * Thrown when a failure occurs in a decoder.
 */
public class DecoderException extends androidx.media3.decoder.DecoderException {

  /** The {@link MediaCodecInfo} of the failing decoder, or null if unknown. */
  public final MediaCodecInfo decoderInfo;

  /** An optional developer-readable diagnostic information string. May be null. */
  public final String diagnosticInfo;

  /** The error code returned by the failing decoder, or 0 if not applicable. */
  public final int errorCode;

  /**
   * @param cause The cause of the failure.
   * @param decoderInfo The {@link MediaCodecInfo} of the failing decoder, or null if unknown.
   */
  public DecoderException(Throwable cause, MediaCodecInfo decoderInfo) {
    // The message reads "Decoder failed: null" when decoderInfo is null.
    super(
        "Decoder failed: " + (decoderInfo == null ? null : decoderInfo.name),
        cause);
    this.decoderInfo = decoderInfo;
    // Only a MediaCodec.CodecException supplies diagnostic info; any other cause leaves it null.
    diagnosticInfo = cause instanceof MediaCodec.CodecException ? ((MediaCodec.CodecException) cause).getDiagnosticInfo() : null;
    errorCode = getErrorCodeV23(cause);
  }

  public static int getErrorCodeV23(Throwable cause) {
    // Any other cause, including null, yields 0.
    if (cause instanceof MediaCodec.CodecException) {
      return ((MediaCodec.CodecException) cause).getErrorCode();
    }
    return 0;
  }
}
