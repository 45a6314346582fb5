package unnamed;

/** The shape a component is outlined with. */
public interface Shape {
    /** The outline (a Path) of the shape at size (two floats packed) in that direction and density. */
    Object createOutline(long size, LayoutDirection layoutDirection, CacheDrawContext density);
}
