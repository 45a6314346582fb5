package unnamed;

import android.graphics.ColorFilter;

/** A colour filter applied to a layer. */
public final class ColorFilterSpec {
    public final ColorFilter filter;

    public ColorFilterSpec(ColorFilter filter) {
        this.filter = filter;
    }
}
