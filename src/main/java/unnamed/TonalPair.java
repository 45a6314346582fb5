package unnamed;

import com.google.android.material.color.utilities.TonalPalette;

/** A tonal palette: its hue (start) and chroma (end). */
public final class TonalPair {
    public final TonalPalette palette;
    public final double start;
    public final double end;

    public TonalPair(TonalPalette palette) {
        this.palette = palette;
        this.start = palette.getHue();
        this.end = palette.getChroma();
    }
}
