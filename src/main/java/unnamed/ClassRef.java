package unnamed;

/** A class named in a descriptor, such as an annotation a property carries. */
public final class ClassRef {
    public final Class type;

    public ClassRef(Class type) {
        this.type = type;
    }
}
