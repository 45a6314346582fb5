package unnamed;

/** A pager: its page count, the distance from one page to the next, the current and target page. */
public final class PagerModel {
    public final int pageCount;
    private final float pageStride;
    public final PagerPosition scrollPosition = new PagerPosition();
    public final IntState targetPageState = new IntState(0);

    public PagerModel(int pageCount, float pageStride) {
        this.pageCount = pageCount;
        this.pageStride = pageStride;
    }

    public float getPageStride() {
        return pageStride;
    }

    /** page within the pages there are. */
    public int clampPage(int page) {
        return Math.max(0, Math.min(page, pageCount - 1));
    }
}
