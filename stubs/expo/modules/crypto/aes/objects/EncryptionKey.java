// Stand-in for expo-crypto (not served as a package): an AES key and its size.
package expo.modules.crypto.aes.objects;

import expo.modules.crypto.aes.enums.KeySize;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionKey {
    public final KeySize x;
    public final SecretKey y;

    /** A new random key of the given size. */
    public EncryptionKey(KeySize size) throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(size.bits);
        this.x = size;
        this.y = generator.generateKey();
    }

    /** The key with these bytes: 16, 24 or 32 of them. */
    public EncryptionKey(byte[] bytes) {
        this.x = sizeOf(bytes.length);
        this.y = new SecretKeySpec(bytes, "AES");
    }

    private static KeySize sizeOf(int length) {
        for (KeySize size : KeySize.values()) {
            if (size.bits == length * 8) {
                return size;
            }
        }
        throw new IllegalArgumentException("An AES key has 16, 24 or 32 bytes, not " + length);
    }
}
