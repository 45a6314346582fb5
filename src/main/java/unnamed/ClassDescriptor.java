package unnamed;

/**
 * Describes a class for generic code: the class, its annotations, its properties and its
 * constructor parameters.
 */
public final class ClassDescriptor {
    public final Class<?> type;
    public final ClassRef[] annotations;
    public final RecordProperty[] properties;
    public final PropertyFlags[] parameters;

    public ClassDescriptor(Class<?> type, ClassRef[] annotations, RecordProperty[] properties, PropertyFlags[] parameters) {
        this.type = type;
        this.annotations = annotations;
        this.properties = properties;
        this.parameters = parameters;
    }
}
