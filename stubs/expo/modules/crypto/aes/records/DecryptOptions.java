// Stand-in for expo-crypto (not served as a package): options for opening sealed data.
package expo.modules.crypto.aes.records;

import expo.modules.crypto.aes.enums.DataFormat;
import expo.modules.kotlin.types.Either;

public class DecryptOptions {
    private final DataFormat output;
    private final Either additionalData;

    public DecryptOptions(DataFormat output, Either additionalData) {
        this.output = output;
        this.additionalData = additionalData;
    }

    public DataFormat getOutput() {
        return output;
    }

    /** Bytes or a string that the data was sealed with as authenticated, unencrypted data. */
    public Either getAdditionalData() {
        return additionalData;
    }
}
