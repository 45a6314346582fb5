package unnamed;

/**
 * The child a modifier node measures: its intrinsic sizes, and measuring it under constraints
 * (packed as Constraints reads them).
 */
public interface ChildMeasurable {
    int minIntrinsicWidth(int height);

    int minIntrinsicHeight(int width);

    int maxIntrinsicWidth(int height);

    int maxIntrinsicHeight(int width);

    ShapeState measure(long constraints);
}
