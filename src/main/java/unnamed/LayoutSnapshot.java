package unnamed;

/** A measured layout: how far its first item is scrolled out, and that item's size. */
public class LayoutSnapshot {
    public final int firstOffset;
    public final int firstSize;

    public LayoutSnapshot(int firstOffset, int firstSize) {
        this.firstOffset = firstOffset;
        this.firstSize = firstSize;
    }

    /** This layout scrolled by delta pixels, or null when that shows another first item. */
    public LayoutSnapshot shiftedBy(int delta, boolean updateAnimations) {
        int offset = firstOffset - delta;
        return offset >= 0 && offset < firstSize ? new LayoutSnapshot(offset, firstSize) : null;
    }
}
