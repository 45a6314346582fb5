package unnamed;

/**
 * Describes either one property of a record (name, annotations, type, index, accessor) or a whole
 * record (its class, annotations, properties and constructor parameters).
 */
public final class PropertyDescriptor {
  public final String name;
  public final ClassRef[] annotations;
  public final PropertyType type;
  public final int index;
  public final PropertyAccessor accessor;
  public final Class<?> recordClass;
  public final PropertyDescriptor2[] properties;
  public final ParamIndexSpec[] params;

  public PropertyDescriptor(String name, ClassRef[] annotations, PropertyType type, int index, PropertyAccessor accessor) {
    this.name = name;
    this.annotations = annotations;
    this.type = type;
    this.index = index;
    this.accessor = accessor;
    this.recordClass = null;
    this.properties = null;
    this.params = null;
  }

  public PropertyDescriptor(Class<?> recordClass, ClassRef[] annotations, PropertyDescriptor2[] properties, ParamIndexSpec[] params) {
    this.name = recordClass.getSimpleName();
    this.annotations = annotations;
    this.type = null;
    this.index = -1;
    this.accessor = null;
    this.recordClass = recordClass;
    this.properties = properties;
    this.params = params;
  }
}
