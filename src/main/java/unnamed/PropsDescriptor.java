package unnamed;

/**
 * Describes a props class for generic code: the class, its annotations, its properties and its
 * constructor parameters.
 */
public final class PropsDescriptor {
    public final Class<?> type;
    public final ClassRef[] annotations;
    public final PropDescriptor[] properties;
    public final ParamIndexSpec[] parameters;

    public PropsDescriptor(Class<?> type, ClassRef[] annotations, PropDescriptor[] properties, ParamIndexSpec[] parameters) {
        this.type = type;
        this.annotations = annotations;
        this.properties = properties;
        this.parameters = parameters;
    }
}
