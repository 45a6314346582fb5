package unnamed;

/**
 * A plain class type, with the converter that reads it (null for none).
 */
public final class PropertyTypeSpec extends TypeRef implements TypeSpecItem {
    public PropertyTypeSpec(Class<?> type, boolean nullable, Object converter) {
        super(type, nullable, converter);
    }
}
