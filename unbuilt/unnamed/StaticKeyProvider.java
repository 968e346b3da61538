package unnamed;

import java.util.UUID;

public final class StaticKeyProvider implements DrmCallback {
   public final byte[] keyBytes;

   public StaticKeyProvider(byte[] keyBytes) {
      // getKeyBytes ignores uuid and request and hands back this array on every call.
      this.keyBytes = (byte[])Checks.checkNotNull(keyBytes);
   }

   @Override
   public byte[] getKeyBytes(UUID uuid, DrmBridge.KeyRequest request) {
      return this.keyBytes;
   }

   @Override
   public byte[] getLicenseResponse(UUID uuid, DrmBridge.ProvisionRequest request) {
      // Provisioning is not served here; every call throws.
      throw new UnsupportedOperationException();
   }
}
