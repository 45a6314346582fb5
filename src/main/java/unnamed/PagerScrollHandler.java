package unnamed;

/** Turns drags of a pager into the page to settle on. */
public final class PagerScrollHandler {
    public final PagerModel pagerState;

    public PagerScrollHandler(PagerModel pagerState) {
        this.pagerState = pagerState;
    }
}
