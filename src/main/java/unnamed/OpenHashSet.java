package unnamed;

import java.util.Arrays;

/**
 * An open-addressing hash set: elements, and one control byte per slot in metadata, 8 to a long. A
 * byte below 0x80 marks a used slot, 0x80 an empty one, and 0xFF the end after the last slot.
 */
public final class OpenHashSet {
    public final Object[] elements;
    public final long[] metadata;

    public OpenHashSet(int capacity) {
        elements = new Object[capacity];
        metadata = new long[(capacity + 15) / 8];
        clear();
    }

    public void clear() {
        Arrays.fill(elements, null);
        Arrays.fill(metadata, 0x8080808080808080L);
        int end = elements.length;
        metadata[end >> 3] |= 0xFFL << ((end & 7) << 3);
    }
}
