// Stand-in for expo-crypto (not served as a package): the form bytes are handed back to JS in.
package expo.modules.crypto.aes.enums;

public enum DataFormat {
    BYTES,
    BASE64
}
