package unnamed;

import com.google.android.material.color.utilities.TonalPalette;

/** A tonal palette, and its hue and chroma. */
public final class TonalPair {
    public final TonalPalette palette;
    public final double hue;
    public final double chroma;

    public TonalPair(TonalPalette palette) {
        this.palette = palette;
        this.hue = palette.getHue();
        this.chroma = palette.getChroma();
    }
}
