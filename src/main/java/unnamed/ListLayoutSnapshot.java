/*
 * Narrows LayoutSnapshot's scroll shift so that it returns the list subtype.
 */
package unnamed;

/** A measured lazy list, as a LayoutSnapshot. */
public final class ListLayoutSnapshot extends LayoutSnapshot {
    public ListLayoutSnapshot(int firstOffset, int firstSize, int consumedScroll) {
        super(firstOffset, firstSize, consumedScroll);
    }

    @Override
    public ListLayoutSnapshot shiftedBy(int delta, boolean updateAnimations) {
        LayoutSnapshot shifted = super.shiftedBy(delta, updateAnimations);
        // Rewraps the base result so callers keep a ListLayoutSnapshot. For example, offset 10,
        // size 50 and delta 4 give offset 6 and consumed scroll 4.
        return shifted == null ? null : new ListLayoutSnapshot(shifted.firstOffset, firstSize, delta);
    }
}
