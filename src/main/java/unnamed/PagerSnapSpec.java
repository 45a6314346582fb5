package unnamed;

/** How a pager snaps to a page. */
public final class PagerSnapSpec {
}
