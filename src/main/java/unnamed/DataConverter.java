package unnamed;

import android.util.Base64;

import expo.modules.crypto.aes.enums.DataFormat;

/** Bytes in the form JS asked for, and range checks on them. */
public final class DataConverter {
    private DataConverter() {
    }

    /** The bytes themselves, or with BASE64 one line of Base64 text. No format means bytes. */
    public static Object convert(byte[] bytes, DataFormat format) {
        return format == DataFormat.BASE64 ? Base64.encodeToString(bytes, Base64.NO_WRAP) : bytes;
    }

    /** Fails unless 0 <= fromIndex <= toIndex <= size. */
    public static void checkRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }
}
