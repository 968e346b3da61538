/*
 * Answers DRM key requests with a key response fixed at construction, whatever scheme UUID or
 * request contents arrive. Provisioning is not supported.
 */
package unnamed;

import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;

import java.util.UUID;

public final class StaticKeyProvider implements MediaDrmCallback {
   public final byte[] keyBytes;

   public StaticKeyProvider(byte[] keyBytes) {
      // executeKeyRequest ignores uuid and request and hands back this array on every call.
      this.keyBytes = (byte[])Assertions.checkNotNull(keyBytes);
   }

   @Override
   public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) {
      // Returns the stored array reference itself, so a caller that changes it changes every later
      // response.
      return this.keyBytes;
   }

   @Override
   public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
      // Every provisioning request ends in UnsupportedOperationException.
      throw new UnsupportedOperationException();
   }
}
