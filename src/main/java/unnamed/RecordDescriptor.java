/*
 * Groups a record class with its annotation refs, property descriptors and constructor-parameter
 * index specs; the final fields keep the arrays passed in as they are.
 */
package unnamed;

/** Describes a record: its class, annotations, properties and constructor parameters. */
public final class RecordDescriptor {
  public final Class<?> recordClass;
  public final ClassRef[] annotations;
  public final PropertyDescriptor[] properties;
  public final ParamIndexSpec[] params;

  public RecordDescriptor(Class<?> recordClass, ClassRef[] annotations, PropertyDescriptor[] properties, ParamIndexSpec[] params) {
    this.recordClass = recordClass;
    this.annotations = annotations;
    this.properties = properties;
    this.params = params;
  }
}
