package unnamed;

/** Property types that several descriptors share. */
public final class PropertyTypes {
    public static final PropertyType INTEGER = TypeConstants.typeOf(Integer.class, true, null);

    private PropertyTypes() {
    }
}
