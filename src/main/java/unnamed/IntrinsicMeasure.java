package unnamed;

/** A node that measures its child and answers intrinsic size queries for it. */
public interface IntrinsicMeasure {
  LayoutResult measure(LayoutScope scope, MeasurableChild measurable, long constraints);

  int minIntrinsicWidth(IntrinsicsScope scope, MeasurableChild measurable, int height);

  int minIntrinsicHeight(IntrinsicsScope scope, MeasurableChild measurable, int width);

  int maxIntrinsicWidth(IntrinsicsScope scope, MeasurableChild measurable, int height);

  int maxIntrinsicHeight(IntrinsicsScope scope, MeasurableChild measurable, int width);
}
