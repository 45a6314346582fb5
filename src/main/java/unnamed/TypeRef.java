package unnamed;

/** The type of a described property: its class, whether it may be null, and its converter. */
public class TypeRef {
    public final Class type;
    public final boolean nullable;
    public final Object converter;

    public TypeRef(Class type, boolean nullable, Object converter) {
        this.type = type;
        this.nullable = nullable;
        this.converter = converter;
    }
}
