package unnamed;

/** The layout a measured size belongs to. */
public final class MeasureHost {
}
