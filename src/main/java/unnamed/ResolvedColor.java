package unnamed;

import com.google.android.material.color.utilities.Hct;

/** A colour in HCT (hue, chroma, tone), and its sRGB ARGB value. */
public final class ResolvedColor {
    public final Hct hct;
    public final int argb;

    public ResolvedColor(int argb) {
        this(Hct.fromInt(argb));
    }

    private ResolvedColor(Hct hct) {
        this.hct = hct;
        this.argb = hct.toInt();
    }

    public static ResolvedColor fromTones(double hue, double chroma, double tone) {
        return new ResolvedColor(Hct.from(hue, chroma, tone));
    }
}
