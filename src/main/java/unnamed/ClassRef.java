package unnamed;

/** A class named in a descriptor, such as an annotation on a property. */
public final class ClassRef {
  public final Class<?> type;

  public ClassRef(Class<?> type) {
    this.type = type;
  }
}
