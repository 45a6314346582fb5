// Stand-in for expo-crypto (not served as a package): how a key is written as text.
package expo.modules.crypto.aes.enums;

public enum KeyEncoding {
    HEX,
    BASE64
}
