package unnamed;

import expo.modules.kotlin.types.Either;

import java.nio.charset.StandardCharsets;

/** Bytes that JS passes as a byte array (first type) or as a string (second type, UTF-8). */
public final class ByteConverter {
    public static byte[] toBytes(Either input) {
        return input.b(0) ? (byte[]) input.a(0) : ((String) input.a(1)).getBytes(StandardCharsets.UTF_8);
    }
}
