package unnamed;

/** The scroll state of a snapping layout. */
public final class SnapScrollState extends ScrollStateBase<LayoutSnapshot> {
    public SnapScrollState(LayoutSnapshot layout, boolean reversed) {
        super(layout, reversed);
    }
}
