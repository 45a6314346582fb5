/*
 * Layout modifier that gives its child a minimum width and height, where NaN means no minimum.
 * Intrinsic queries return the child's value raised to the rounded minimum. measure raises the
 * incoming minimum constraint only where it is 0, clamped to the incoming maximum. The node
 * reports the child's measured size as its own.
 */
package unnamed;

public final class SizeConstraintModifier extends ModifierNodeBase implements MeasuringModifier {

    /**
     * Both are converted to pixels with roundToPx, and NaN turns each one off.
     */
    public float minWidth;
    public float minHeight;

    @Override
    public final int minIntrinsicHeight(IntrinsicMeasureScope scope, ChildMeasurable measurable, int width) {
        int min = measurable.minIntrinsicHeight(width);
        int target = !Float.isNaN(this.minHeight) ? scope.roundToPx(this.minHeight) : 0;
        // For example, if the child needs 20 px and minHeight rounds to 48, the result is 48; a
        // NaN minimum gives a target of 0, leaving the child's value.
        return min < target ? target : min;
    }

    @Override
    public final MeasureResult measure(MeasureScope scope, ChildMeasurable measurable, long constraints) {
        int usedMinW = Constraints.minWidth(constraints);
        // A non-zero incoming minimum wins over minWidth. For example, with min 0, max 30 and
        // minWidth rounding to 48, the result is 30; a negative rounding becomes 0.
        if (!Float.isNaN(this.minWidth) && usedMinW == 0) {
            usedMinW = scope.roundToPx(this.minWidth);
            int maxW = Constraints.maxWidth(constraints);
            usedMinW = usedMinW < 0 ? 0 : usedMinW;
            usedMinW = usedMinW > maxW ? maxW : usedMinW;
        } else {
            usedMinW = Constraints.minWidth(constraints);
        }

        int constMinW = usedMinW;
        int constMaxW = Constraints.maxWidth(constraints);

        int usedMinH = Constraints.minHeight(constraints);
        // Height follows the same rule as width.
        if (!Float.isNaN(this.minHeight) && usedMinH == 0) {
            usedMinH = scope.roundToPx(this.minHeight);
            int maxH = Constraints.maxHeight(constraints);
            int hVal = usedMinH < 0 ? 0 : usedMinH;
            usedMinH = hVal > maxH ? maxH : hVal;
        } else {
            usedMinH = Constraints.minHeight(constraints);
        }

        int constMinH = usedMinH;
        int constMaxH = Constraints.maxHeight(constraints);

        // The maximums pass through unchanged, so only the minimums can differ from the incoming
        // constraints.
        long childConstraints = ConstraintsFactory.of(
                constMinW, constMaxW, constMinH, constMaxH
        );
        final ShapeState placeable = measurable.measure(childConstraints);
        int w = placeable.width;
        int h = placeable.height;
        PlacementLambda placement = new PlacementLambda(placeable, 22);
        return scope.layout(w, h, EmptyMaps.EMPTY, placement);
    }

    @Override
    public final int maxIntrinsicWidth(IntrinsicMeasureScope scope, ChildMeasurable measurable, int height) {
        int max = measurable.maxIntrinsicWidth(height);
        int target = !Float.isNaN(this.minWidth) ? scope.roundToPx(this.minWidth) : 0;
        return max < target ? target : max;
    }

    @Override
    public final int maxIntrinsicHeight(IntrinsicMeasureScope scope, ChildMeasurable measurable, int width) {
        int max = measurable.maxIntrinsicHeight(width);
        int target = !Float.isNaN(this.minHeight) ? scope.roundToPx(this.minHeight) : 0;
        return max < target ? target : max;
    }

    @Override
    public final int minIntrinsicWidth(IntrinsicMeasureScope scope, ChildMeasurable measurable, int height) {
        int min = measurable.minIntrinsicWidth(height);
        int target = !Float.isNaN(this.minWidth) ? scope.roundToPx(this.minWidth) : 0;
        return min < target ? target : min;
    }
}
