package unnamed;

import android.graphics.Path;
import android.graphics.RectF;

import expo.modules.ui.ShapeRecord;
import expo.modules.ui.ShapeType;

/** Rounding as Kotlin's round and roundToInt do it, and the outlines of shapes. */
public final class MathUtils {
    private MathUtils() {
    }

    /** To the nearest whole number, halves to even. */
    public static float round(float value) {
        return (float) Math.rint(value);
    }

    /** To the nearest int, halves up; NaN fails. */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }

    /**
     * The outline of a shape at size (two floats packed, width in the upper 32 bits), centred, its
     * radii being fractions of half the smaller side: a circle, a pill, a rectangle with its corners
     * rounded by cornerRounding, a regular polygon, or a star whose points alternate between the
     * radius and the inner radius.
     */
    public static ShapeOutline buildOutline(ShapeRecord record, long size, DrawCacheScope scope) {
        float width = Float.intBitsToFloat((int) (size >> 32));
        float height = Float.intBitsToFloat((int) size);
        float half = Math.min(width, height) / 2f;
        Path path = new Path();
        switch (record.type) {
            case CIRCLE:
                path.addCircle(width / 2f, height / 2f, half * record.radius, Path.Direction.CW);
                break;
            case PILL:
                path.addRoundRect(new RectF(0f, 0f, width, height), half, half, Path.Direction.CW);
                break;
            case RECTANGLE:
                float corner = half * record.cornerRounding;
                path.addRoundRect(new RectF(0f, 0f, width, height), corner, corner, Path.Direction.CW);
                break;
            default:
                boolean star = record.type != ShapeType.POLYGON;
                int points = star ? record.verticesCount * 2 : record.verticesCount;
                for (int i = 0; i < points; i++) {
                    float radius = half * (star && i % 2 == 1 ? record.innerRadius : record.radius);
                    double angle = 2 * Math.PI * i / points - Math.PI / 2;
                    float x = width / 2f + radius * (float) Math.cos(angle);
                    float y = height / 2f + radius * (float) Math.sin(angle);
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                path.close();
        }
        return new ShapeOutline(path);
    }
}
