package unnamed;

/** How a size is measured. */
public final class MeasureOptions {
}
