package unnamed;

/** One property of a record: name, annotations, type, index and the accessor that reads it. */
public final class PropertyDescriptor2 {
  public final String name;
  public final ClassRef[] annotations;
  public final PropertyType type;
  public final int index;
  public final PropertyAccessor accessor;

  public PropertyDescriptor2(String name, ClassRef[] annotations, PropertyType type, int index, PropertyAccessor accessor) {
    this.name = name;
    this.annotations = annotations;
    this.type = type;
    this.index = index;
    this.accessor = accessor;
  }
}
