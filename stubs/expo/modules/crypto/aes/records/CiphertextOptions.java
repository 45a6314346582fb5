// Stand-in for expo-crypto (not served as a package): options for reading the ciphertext of sealed data.
package expo.modules.crypto.aes.records;

import expo.modules.crypto.aes.enums.DataFormat;

public class CiphertextOptions {
    private final boolean includeTag;
    private final DataFormat output;

    /** Bit 0 of defaults leaves the tag out, bit 1 hands back bytes, instead of the values given. */
    public CiphertextOptions(boolean includeTag, DataFormat output, int defaults, Object marker) {
        this.includeTag = (defaults & 1) == 0 && includeTag;
        this.output = (defaults & 2) != 0 ? DataFormat.BYTES : output;
    }

    public boolean component1() {
        return includeTag;
    }

    public DataFormat component2() {
        return output;
    }
}
