package unnamed;

/**
 * A modifier node that takes part in layout: it measures its child and answers intrinsic-size
 * queries for it.
 */
public interface MeasuringModifier {
    int minIntrinsicWidth(IntrinsicMeasureScope scope, ChildMeasurable measurable, int height);

    int minIntrinsicHeight(IntrinsicMeasureScope scope, ChildMeasurable measurable, int width);

    int maxIntrinsicWidth(IntrinsicMeasureScope scope, ChildMeasurable measurable, int height);

    int maxIntrinsicHeight(IntrinsicMeasureScope scope, ChildMeasurable measurable, int width);

    MeasureResult measure(MeasureScope scope, ChildMeasurable measurable, long constraints);
}
