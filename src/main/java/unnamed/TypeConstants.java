package unnamed;

/** Builds the types that property descriptors carry. */
public final class TypeConstants {
    private TypeConstants() {
    }

    public static PropertyType typeOf(Class type, boolean nullable, Object converter) {
        return new PropertyType(type, nullable, converter);
    }
}
