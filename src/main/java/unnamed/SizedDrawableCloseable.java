/*
 * Wraps an optional Drawable as a sized closeable resource: width and height come from its
 * intrinsic size, with a missing drawable or a negative value counted as 0. Closing drops the
 * drawable, so both sizes read 0 afterward.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public final class SizedDrawableCloseable extends SizedCloseable {
    public Drawable drawable;
    public boolean closed;

    @Override
    public final int getAllocationSize() {
        // At 4 bytes per pixel a 100 by 50 drawable reports 20000; an absent or closed drawable
        // reports 0.
        return this.getWidth() * this.getHeight() * 4;
    }

    @Override
    public final void close() {
        this.drawable = null;
        this.closed = true;
    }

    @Override
    public final int getHeight() {
        Integer height = this.drawable != null ? Integer.valueOf(this.drawable.getIntrinsicHeight()) : null;
        if (height != null && height < 0) {
            height = null;
        }
        return height != null ? height : 0;
    }

    @Override
    public final int getWidth() {
        Integer width = this.drawable != null ? Integer.valueOf(this.drawable.getIntrinsicWidth()) : null;
        if (width != null && width < 0) {
            width = null;
        }
        return width != null ? width : 0;
    }

    @Override
    public final boolean isClosed() {
        return this.closed;
    }
}
