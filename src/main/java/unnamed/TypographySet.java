package unnamed;

/** The theme's text styles, built from a type scale. */
public final class TypographySet {
    public final TypeScale scale;

    public TypographySet(TypeScale scale) {
        this.scale = scale;
    }
}
