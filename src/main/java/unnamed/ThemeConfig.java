package unnamed;

/** A modifier chain: each link adds one element after the chain it extends. */
public class ThemeConfig {
    public final ThemeConfig outer;
    public final Object element;

    public ThemeConfig(ThemeConfig outer, Object element) {
        this.outer = outer;
        this.element = element;
    }

    public ThemeConfig then(Object element) {
        return new ThemeConfig(this, element);
    }
}
