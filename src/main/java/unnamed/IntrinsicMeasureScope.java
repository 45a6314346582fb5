package unnamed;

/**
 * What a layout node sees while it answers intrinsic-size queries: the screen density.
 */
public interface IntrinsicMeasureScope {
    /** Converts a size in dp to whole pixels. */
    int roundToPx(float dp);
}
