package unnamed;

/** A measured lazy list: how far its first item is scrolled out, and that item's size. */
public final class ListLayoutSnapshot extends LayoutSnapshot {
    public ListLayoutSnapshot(int firstOffset, int firstSize) {
        super(firstOffset, firstSize);
    }

    @Override
    public ListLayoutSnapshot shiftedBy(int delta, boolean updateAnimations) {
        LayoutSnapshot shifted = super.shiftedBy(delta, updateAnimations);
        return shifted == null ? null : new ListLayoutSnapshot(shifted.firstOffset, firstSize);
    }
}
