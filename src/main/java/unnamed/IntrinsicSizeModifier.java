/*
 * Applies optional minimum and maximum width and height, given in dp and NaN when unset, to a
 * child's layout. constraintsFor turns the four bounds into pixel constraints. measure either
 * clamps the incoming constraints into them (enforceBounds) or lets each unset bound follow the
 * incoming value. The four intrinsic queries clamp both the size they pass down and the child's
 * answer into the same bounds, and answer directly when that dimension is fixed.
 */
package unnamed;

public final class IntrinsicSizeModifier extends NodeBase implements IntrinsicMeasure {

    /**
     * When true, incoming constraints are clamped into this node's bounds, and intrinsic queries
     * pass the given size on unchanged.
     */
    public boolean enforceBounds;
    public float maxWidth;
    public float minHeight;
    public float minWidth;
    public float maxHeight;

    @Override
    public final int minIntrinsicWidth(IntrinsicsScope scope, MeasurableChild measurable, int height) {
        int constrainedHeight;
        long ownConstraints = constraintsFor(scope);
        // A fixed own width answers the query without asking the child.
        if (ConstraintBits.hasFixedWidth(ownConstraints)) {
            return ConstraintBits.maxWidth(ownConstraints);
        }
        if (this.enforceBounds) {
            constrainedHeight = height;
        } else {
            // Without enforceBounds the height is first clamped to this node's height range; for
            // example, 500 with a max height of 300px becomes 300.
            constrainedHeight = ConstraintMath.constrainHeight(height, ownConstraints);
        }
        return ConstraintMath.constrainWidth(measurable.minIntrinsicWidth(constrainedHeight), ownConstraints);
    }

    @Override
    public final LayoutResult measure(LayoutScope scope, MeasurableChild measurable, long constraints) {
        int childMinWidth;
        int childMaxWidth;
        int childMinHeight;
        int childMaxHeight;
        long childConstraints;
        long ownConstraints = constraintsFor(scope);
        if (this.enforceBounds) {
            childConstraints = ConstraintMath.constrain(constraints, ownConstraints);
        } else {
            // An unset own minimum keeps the incoming minimum but never goes above the own
            // maximum: incoming min 300 with own max 200 gives 200. A set minimum replaces the
            // incoming one.
            if (Float.isNaN(this.minWidth)) {
                int incomingMinWidth = ConstraintBits.minWidth(constraints);
                int ownMaxWidth = ConstraintBits.maxWidth(ownConstraints);
                if (incomingMinWidth > ownMaxWidth) {
                    childMinWidth = ownMaxWidth;
                } else {
                    childMinWidth = incomingMinWidth;
                }
            } else {
                childMinWidth = ConstraintBits.minWidth(ownConstraints);
            }
            // An unset own maximum keeps the incoming maximum but never goes below the own
            // minimum; for example, incoming max 50 with own min 80 gives 80.
            if (Float.isNaN(this.maxWidth)) {
                int incomingMaxWidth = ConstraintBits.maxWidth(constraints);
                int ownMinWidth = ConstraintBits.minWidth(ownConstraints);
                if (incomingMaxWidth < ownMinWidth) {
                    childMaxWidth = ownMinWidth;
                } else {
                    childMaxWidth = incomingMaxWidth;
                }
            } else {
                childMaxWidth = ConstraintBits.maxWidth(ownConstraints);
            }
            if (Float.isNaN(this.minHeight)) {
                int incomingMinHeight = ConstraintBits.minHeight(constraints);
                int ownMaxHeight = ConstraintBits.maxHeight(ownConstraints);
                if (incomingMinHeight > ownMaxHeight) {
                    childMinHeight = ownMaxHeight;
                } else {
                    childMinHeight = incomingMinHeight;
                }
            } else {
                childMinHeight = ConstraintBits.minHeight(ownConstraints);
            }
            if (Float.isNaN(this.maxHeight)) {
                int incomingMaxHeight = ConstraintBits.maxHeight(constraints);
                int ownMinHeight = ConstraintBits.minHeight(ownConstraints);
                if (incomingMaxHeight < ownMinHeight) {
                    childMaxHeight = ownMinHeight;
                } else {
                    childMaxHeight = incomingMaxHeight;
                }
            } else {
                childMaxHeight = ConstraintBits.maxHeight(ownConstraints);
            }
            childConstraints = ConstraintMath.pack(childMinWidth, childMaxWidth, childMinHeight, childMaxHeight);
        }
        final ShapeState placeable = measurable.measure(childConstraints);
        // The node takes the child's measured size and places the child with CENTER alignment.
        return scope.layout(placeable.width, placeable.height, Alignments.CENTER, new PlacementBlock(placeable, 14));
    }

    /**
     * Builds pixel constraints from the dp fields. An unset maximum becomes Integer.MAX_VALUE,
     * meaning unbounded, and an unset minimum becomes 0.
     */
    public final long constraintsFor(LayoutScope scope) {
        int maxWidthPx;
        int maxHeightPx;
        int minWidthPx;
        int minHeightPx;
        if (!Float.isNaN(this.maxWidth)) {
            maxWidthPx = scope.roundToPx(this.maxWidth);
            // Negative pixel sizes are raised to 0.
            if (maxWidthPx < 0) {
                maxWidthPx = 0;
            }
        } else {
            maxWidthPx = Integer.MAX_VALUE;
        }
        if (!Float.isNaN(this.maxHeight)) {
            maxHeightPx = scope.roundToPx(this.maxHeight);
            if (maxHeightPx < 0) {
                maxHeightPx = 0;
            }
        } else {
            maxHeightPx = Integer.MAX_VALUE;
        }
        if (!Float.isNaN(this.minWidth)) {
            int roundedMinWidth = scope.roundToPx(this.minWidth);
            if (roundedMinWidth < 0) {
                roundedMinWidth = 0;
            }
            // A minimum above the maximum is cut down to it; for example, min 120px with max 80px
            // makes both 80px.
            if (roundedMinWidth > maxWidthPx) {
                roundedMinWidth = maxWidthPx;
            }
            // A minimum equal to Integer.MAX_VALUE is reset to 0, so the packed minimum is never
            // infinite.
            if (roundedMinWidth == Integer.MAX_VALUE) {
                roundedMinWidth = 0;
            }
            minWidthPx = roundedMinWidth;
        } else {
            minWidthPx = 0;
        }
        if (!Float.isNaN(this.minHeight)) {
            int roundedMinHeight = scope.roundToPx(this.minHeight);
            if (roundedMinHeight < 0) {
                roundedMinHeight = 0;
            }
            if (roundedMinHeight > maxHeightPx) {
                roundedMinHeight = maxHeightPx;
            }
            // Same rule as for width: clamp to the maximum, then turn MAX_VALUE into 0.
            minHeightPx = roundedMinHeight != Integer.MAX_VALUE ? roundedMinHeight : 0;
        } else {
            minHeightPx = 0;
        }
        return ConstraintMath.pack(minWidthPx, maxWidthPx, minHeightPx, maxHeightPx);
    }

    @Override
    public final int minIntrinsicHeight(IntrinsicsScope scope, MeasurableChild measurable, int width) {
        int constrainedWidth;
        long ownConstraints = constraintsFor(scope);
        // Mirrors minIntrinsicWidth with the axes swapped: a fixed own height is returned
        // directly.
        if (ConstraintBits.hasFixedHeight(ownConstraints)) {
            return ConstraintBits.maxHeight(ownConstraints);
        }
        if (this.enforceBounds) {
            constrainedWidth = width;
        } else {
            constrainedWidth = ConstraintMath.constrainWidth(width, ownConstraints);
        }
        return ConstraintMath.constrainHeight(measurable.minIntrinsicHeight(constrainedWidth), ownConstraints);
    }

    @Override
    public final int maxIntrinsicWidth(IntrinsicsScope scope, MeasurableChild measurable, int height) {
        int constrainedHeight;
        long ownConstraints = constraintsFor(scope);
        if (ConstraintBits.hasFixedWidth(ownConstraints)) {
            return ConstraintBits.maxWidth(ownConstraints);
        }
        if (this.enforceBounds) {
            constrainedHeight = height;
        } else {
            constrainedHeight = ConstraintMath.constrainHeight(height, ownConstraints);
        }
        // The child's answer is also clamped into this node's width range.
        return ConstraintMath.constrainWidth(measurable.maxIntrinsicWidth(constrainedHeight), ownConstraints);
    }

    @Override
    public final int maxIntrinsicHeight(IntrinsicsScope scope, MeasurableChild measurable, int width) {
        int constrainedWidth;
        long ownConstraints = constraintsFor(scope);
        if (ConstraintBits.hasFixedHeight(ownConstraints)) {
            return ConstraintBits.maxHeight(ownConstraints);
        }
        if (this.enforceBounds) {
            constrainedWidth = width;
        } else {
            constrainedWidth = ConstraintMath.constrainWidth(width, ownConstraints);
        }
        // As in maxIntrinsicWidth, the child's answer is held inside this node's height range.
        return ConstraintMath.constrainHeight(measurable.maxIntrinsicHeight(constrainedWidth), ownConstraints);
    }
}
