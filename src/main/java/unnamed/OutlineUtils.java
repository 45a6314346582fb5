package unnamed;

import android.graphics.Path;

/** Adds a shape's outline to a path. */
public final class OutlineUtils {
    private OutlineUtils() {
    }

    public static void addOutline(PathHolder holder, Object outline) {
        holder.path.addPath((Path) outline);
    }
}
