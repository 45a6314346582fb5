// Stand-in for expo-crypto (not served as a package): the IV and tag lengths of sealed data.
package expo.modules.crypto.aes.records;

public class SealedDataConfig {
    private final int ivLength;
    private final int tagLength;

    /** Bit 0 of defaults takes the 12-byte IV, bit 1 the 16-byte tag, instead of the values given. */
    public SealedDataConfig(int ivLength, int tagLength, int defaults, Object marker) {
        this.ivLength = (defaults & 1) != 0 ? 12 : ivLength;
        this.tagLength = (defaults & 2) != 0 ? 16 : tagLength;
    }

    public int getIvLength() {
        return ivLength;
    }

    public int getTagLength() {
        return tagLength;
    }
}
