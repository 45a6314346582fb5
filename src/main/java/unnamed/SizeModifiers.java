package unnamed;

import android.util.SizeF;

/** Size constraints on a modifier chain. */
public final class SizeModifiers {
    private SizeModifiers() {
    }

    /** At least minWidth by minHeight, in dp. */
    public static ThemeConfig sizeIn(ThemeConfig modifier, float minWidth, float minHeight) {
        return modifier.then(new SizeF(minWidth, minHeight));
    }
}
