package unnamed;

/** The scroll position of a pager: its current page. */
public final class PagerPosition {
    public final Object currentPageState = new IntState(0);
}
