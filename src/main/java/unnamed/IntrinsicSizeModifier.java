package unnamed;

/**
 * Bounds its child by min and max width and height. A NaN field means that bound is unset.
 */
public final class IntrinsicSizeModifier extends NodeBase implements IntrinsicMeasure {

    public boolean enforceBounds;
    public float maxWidth;
    public float minHeight;
    public float minWidth;
    public float maxHeight;

    @Override
    public final int minIntrinsicWidth(IntrinsicsScope scope, MeasurableChild measurable, int i) {
        int i2;
        long constraintsFor = constraintsFor(scope);
        if (ConstraintBits.hasFixedWidth(constraintsFor)) {
            return ConstraintBits.maxWidth(constraintsFor);
        }
        // With enforceBounds the size passes through unchanged; otherwise it is first clamped to
        // this modifier's range.
        if (this.enforceBounds) {
            i2 = i;
        } else {
            i2 = ConstraintMath.constrainHeight(i, constraintsFor);
        }
        return ConstraintMath.constrainWidth(measurable.minIntrinsicWidth(i2), constraintsFor);
    }

    @Override
    public final LayoutResult measure(LayoutScope scope, MeasurableChild measurable, long j) {
        int i;
        int i2;
        int i3;
        int i4;
        long childConstraints;
        long constraintsFor = constraintsFor(scope);
        // With enforceBounds the incoming constraints are clamped into this modifier's range.
        // Otherwise a bound set here replaces the incoming one, and an unset bound keeps the
        // incoming value moved inside this range.
        if (this.enforceBounds) {
            childConstraints = ConstraintMath.constrain(j, constraintsFor);
        } else {
            if (Float.isNaN(this.minWidth)) {
                int k = ConstraintBits.minWidth(j);
                int i5 = ConstraintBits.maxWidth(constraintsFor);
                // Example: an incoming min width of 300 px with maxWidth rounding to 200 px gives
                // a min width of 200.
                if (k > i5) {
                    i = i5;
                } else {
                    i = k;
                }
            } else {
                i = ConstraintBits.minWidth(constraintsFor);
            }
            if (Float.isNaN(this.maxWidth)) {
                int i6 = ConstraintBits.maxWidth(j);
                int k2 = ConstraintBits.minWidth(constraintsFor);
                if (i6 < k2) {
                    i2 = k2;
                } else {
                    i2 = i6;
                }
            } else {
                i2 = ConstraintBits.maxWidth(constraintsFor);
            }
            if (Float.isNaN(this.minHeight)) {
                int j2 = ConstraintBits.minHeight(j);
                int h = ConstraintBits.maxHeight(constraintsFor);
                if (j2 > h) {
                    i3 = h;
                } else {
                    i3 = j2;
                }
            } else {
                i3 = ConstraintBits.minHeight(constraintsFor);
            }
            if (Float.isNaN(this.maxHeight)) {
                int h2 = ConstraintBits.maxHeight(j);
                int j3 = ConstraintBits.minHeight(constraintsFor);
                if (h2 < j3) {
                    i4 = j3;
                } else {
                    i4 = h2;
                }
            } else {
                i4 = ConstraintBits.maxHeight(constraintsFor);
            }
            childConstraints = ConstraintMath.pack(i, i2, i3, i4);
        }
        final ShapeState placeable = measurable.measure(childConstraints);
        int i7 = placeable.width;
        // This node takes exactly the child's measured size.
        return scope.layout(i7, placeable.height, Alignments.CENTER, new PlacementBlock(placeable, 14));
    }

    /**
     * Packs this modifier's own bounds. An unset max is Integer.MAX_VALUE, an unset min is 0, and
     * negative values clamp to 0.
     */
    public final long constraintsFor(LayoutScope scope) {
        int i;
        int i2;
        int i3;
        int i4;
        if (!Float.isNaN(this.maxWidth)) {
            i = scope.roundToPx(this.maxWidth);
            if (i < 0) {
                i = 0;
            }
        } else {
            i = Integer.MAX_VALUE;
        }
        if (!Float.isNaN(this.maxHeight)) {
            i2 = scope.roundToPx(this.maxHeight);
            if (i2 < 0) {
                i2 = 0;
            }
        } else {
            i2 = Integer.MAX_VALUE;
        }
        if (!Float.isNaN(this.minWidth)) {
            int roundToPx = scope.roundToPx(this.minWidth);
            if (roundToPx < 0) {
                roundToPx = 0;
            }
            // A min above the max is lowered to the max; for example, min 300 px with max 200 px
            // gives 200.
            if (roundToPx > i) {
                roundToPx = i;
            }
            // A min equal to Integer.MAX_VALUE is treated as 0, the same as unset.
            if (roundToPx == Integer.MAX_VALUE) {
                roundToPx = 0;
            }
            i3 = roundToPx;
        } else {
            i3 = 0;
        }
        if (!Float.isNaN(this.minHeight)) {
            int roundToPx2 = scope.roundToPx(this.minHeight);
            if (roundToPx2 < 0) {
                roundToPx2 = 0;
            }
            if (roundToPx2 > i2) {
                roundToPx2 = i2;
            }
            i4 = roundToPx2 != Integer.MAX_VALUE ? roundToPx2 : 0;
        } else {
            i4 = 0;
        }
        // Argument order is min width, max width, min height, max height.
        return ConstraintMath.pack(i3, i, i4, i2);
    }

    @Override
    public final int minIntrinsicHeight(IntrinsicsScope scope, MeasurableChild measurable, int i) {
        int i2;
        long constraintsFor = constraintsFor(scope);
        if (ConstraintBits.hasFixedHeight(constraintsFor)) {
            return ConstraintBits.maxHeight(constraintsFor);
        }
        if (this.enforceBounds) {
            i2 = i;
        } else {
            i2 = ConstraintMath.constrainWidth(i, constraintsFor);
        }
        return ConstraintMath.constrainHeight(measurable.minIntrinsicHeight(i2), constraintsFor);
    }

    @Override
    public final int maxIntrinsicWidth(IntrinsicsScope scope, MeasurableChild measurable, int i) {
        int i2;
        long constraintsFor = constraintsFor(scope);
        if (ConstraintBits.hasFixedWidth(constraintsFor)) {
            return ConstraintBits.maxWidth(constraintsFor);
        }
        if (this.enforceBounds) {
            i2 = i;
        } else {
            i2 = ConstraintMath.constrainHeight(i, constraintsFor);
        }
        return ConstraintMath.constrainWidth(measurable.maxIntrinsicWidth(i2), constraintsFor);
    }

    @Override
    public final int maxIntrinsicHeight(IntrinsicsScope scope, MeasurableChild measurable, int i) {
        int i2;
        long constraintsFor = constraintsFor(scope);
        if (ConstraintBits.hasFixedHeight(constraintsFor)) {
            return ConstraintBits.maxHeight(constraintsFor);
        }
        if (this.enforceBounds) {
            i2 = i;
        } else {
            i2 = ConstraintMath.constrainWidth(i, constraintsFor);
        }
        return ConstraintMath.constrainHeight(measurable.maxIntrinsicHeight(i2), constraintsFor);
    }
}
