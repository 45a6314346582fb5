package unnamed;

/**
 * A measured layout: how far its first item is scrolled out, that item's size, and the scroll that
 * made it from the layout before.
 */
public class LayoutSnapshot {
    public final int firstOffset;
    public final int firstSize;
    public final int consumedScroll;

    public LayoutSnapshot(int firstOffset, int firstSize, int consumedScroll) {
        this.firstOffset = firstOffset;
        this.firstSize = firstSize;
        this.consumedScroll = consumedScroll;
    }

    /** This layout scrolled by delta pixels, or null when that shows another first item. */
    public LayoutSnapshot shiftedBy(int delta, boolean updateAnimations) {
        int offset = firstOffset - delta;
        return offset >= 0 && offset < firstSize ? new LayoutSnapshot(offset, firstSize, delta) : null;
    }
}
