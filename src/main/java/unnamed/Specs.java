package unnamed;

/** How a dp value converts to the number it is animated as. */
public final class Specs {
    public static final String LINEAR = "dp";

    private Specs() {
    }
}
