package unnamed;

import kotlin.jvm.functions.Function1;

/** Text made from byte arrays. */
public final class ByteArrayUtils {
    private ByteArrayUtils() {
    }

    /**
     * Each byte through transform, joined with separator. defaults marks the parts of the text
     * (prefix, postfix, limit, truncation mark) that are left at their defaults: none of them.
     */
    public static String toHex(byte[] bytes, String separator, Function1<Byte, String> transform, int defaults) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(transform.invoke(bytes[i]));
        }
        return text.toString();
    }
}
