package unnamed;

/** A hex text format. DEFAULT is plain digit pairs, in either case. */
public final class HexStyle {
    public static final HexStyle DEFAULT = new HexStyle(new Settings(true, true, true));

    public final Settings settings;

    public HexStyle(Settings settings) {
        this.settings = settings;
    }
}
