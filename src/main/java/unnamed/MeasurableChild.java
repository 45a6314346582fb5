package unnamed;

/** A child that can be measured under constraints and asked for its intrinsic sizes. */
public interface MeasurableChild {
  ShapeState measure(long constraints);

  int minIntrinsicWidth(int height);

  int minIntrinsicHeight(int width);

  int maxIntrinsicWidth(int height);

  int maxIntrinsicHeight(int width);
}
