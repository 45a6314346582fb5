package unnamed;

import java.util.Arrays;

/** Reads bytes from hex text. */
public final class HexParser {
    /** The value of each ASCII hex digit, -1 for any other character. */
    public static final int[] LOOKUP = new int[128];

    static {
        Arrays.fill(LOOKUP, -1);
        for (int i = 0; i < 10; i++) {
            LOOKUP['0' + i] = i;
        }
        for (int i = 0; i < 6; i++) {
            LOOKUP['a' + i] = 10 + i;
            LOOKUP['A' + i] = 10 + i;
        }
    }

    private HexParser() {
    }

    /** The byte written by the two digits at index. */
    public static byte parseByte(int index, String text) {
        return (byte) (digit(index, text) << 4 | digit(index + 1, text));
    }

    /**
     * How many whole elements of elementLength characters fit in chars characters, when each
     * element but the last is followed by a separator of separatorLength characters.
     */
    public static long clamp(long chars, long separatorLength, long elementLength) {
        return chars <= 0 || elementLength <= 0 ? 0 : (chars + separatorLength) / (elementLength + separatorLength);
    }

    private static int digit(int index, String text) {
        char c = text.charAt(index);
        int value = c < 128 ? LOOKUP[c] : -1;
        if (value < 0) {
            throw new NumberFormatException("Expected a hexadecimal digit at index " + index + ", but was " + c);
        }
        return value;
    }
}
