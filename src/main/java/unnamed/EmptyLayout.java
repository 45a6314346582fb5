package unnamed;

/** The layout of nothing. */
public final class EmptyLayout {
    public static final EmptyLayout INSTANCE = new EmptyLayout();

    private EmptyLayout() {
    }
}
