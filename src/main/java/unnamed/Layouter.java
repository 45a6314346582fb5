package unnamed;

/** Runs the layout of a source. */
public final class Layouter {
    private Layouter() {
    }

    public static Object layout(LayoutSource source) {
        return source.content.invoke();
    }
}
