package unnamed;

import android.graphics.Path;
import android.graphics.RectF;

/** A path, with a rectangle kept to add rectangles through. */
public final class PathHolder {
    public RectF rect;
    public final Path path = new Path();

    /** Makes this path first and second combined by operation (an ordinal of Path.Op). */
    public boolean op(PathHolder first, PathHolder second, int operation) {
        return path.op(first.path, second.path, Path.Op.values()[operation]);
    }
}
