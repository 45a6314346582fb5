// Stand-in for expo-crypto (not served as a package): AES-GCM output, the IV, ciphertext and tag in one buffer.
package expo.modules.crypto.aes.objects;

import expo.modules.crypto.aes.records.SealedDataConfig;

import java.nio.ByteBuffer;

public class SealedData {
    /** The IV and tag lengths. */
    public final SealedDataConfig x;
    /** IV, ciphertext and tag, in that order. */
    public final byte[] y;

    /** ciphertext ends with its tag of tagLength bytes. */
    public SealedData(byte[] iv, byte[] ciphertext, int tagLength) {
        this(new SealedDataConfig(iv.length, tagLength, 0, null), concat(iv, ciphertext));
    }

    public SealedData(SealedDataConfig config, byte[] content) {
        this.x = config;
        this.y = content;
    }

    /** The ciphertext and its tag, without the IV. */
    public ByteBuffer b0() {
        return ByteBuffer.wrap(y, x.getIvLength(), y.length - x.getIvLength());
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
