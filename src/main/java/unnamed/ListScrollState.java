package unnamed;

/** The scroll state of a lazy list, which also knows whether it was dragged. */
public final class ListScrollState extends ScrollStateBase<ListLayoutSnapshot> {
    public boolean dragged;

    public ListScrollState(ListLayoutSnapshot layout, boolean reversed) {
        super(layout, reversed);
    }
}
