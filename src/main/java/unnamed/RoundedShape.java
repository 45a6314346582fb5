package unnamed;

import android.graphics.Path;
import android.graphics.RectF;

/** A rectangle with rounded corners, of a corner size in dp, or fully rounded when it is negative. */
public final class RoundedShape implements Shape {
    public final float corner;

    public RoundedShape(float corner) {
        this.corner = corner;
    }

    @Override
    public Object createOutline(long size, LayoutDirection layoutDirection, CacheDrawContext density) {
        float width = Float.intBitsToFloat((int) (size >> 32));
        float height = Float.intBitsToFloat((int) size);
        float radius = corner < 0f ? Math.min(width, height) / 2f : corner * density.getDensity();
        Path path = new Path();
        path.addRoundRect(new RectF(0f, 0f, width, height), radius, radius, Path.Direction.CW);
        return path;
    }
}
