package unnamed;

/**
 * Describes a record (its class, annotations, properties and constructor parameters) or, built
 * with a name, one property of a record. The fields of the other form stay null.
 */
public final class PropertyDescriptor {
    public final Class recordClass;
    public final ClassRef[] annotations;
    public final RecordProperty[] properties;
    public final ParamIndexSpec[] parameters;
    public final String name;
    public final TypeRef type;
    public final int index;
    public final PropertyAccessor accessor;

    public PropertyDescriptor(Class recordClass, ClassRef[] annotations, RecordProperty[] properties, ParamIndexSpec[] parameters) {
        this.recordClass = recordClass;
        this.annotations = annotations;
        this.properties = properties;
        this.parameters = parameters;
        this.name = null;
        this.type = null;
        this.index = -1;
        this.accessor = null;
    }

    public PropertyDescriptor(String name, ClassRef[] annotations, TypeRef type, int index, PropertyAccessor accessor) {
        this.recordClass = null;
        this.annotations = annotations;
        this.properties = null;
        this.parameters = null;
        this.name = name;
        this.type = type;
        this.index = index;
        this.accessor = accessor;
    }
}
