package unnamed;

/** A property type built from a class, as TypeConstants.typeOf returns it. */
public class PropertyType extends TypeRef {
    public PropertyType(Class type, boolean nullable, Object converter) {
        super(type, nullable, converter);
    }
}
