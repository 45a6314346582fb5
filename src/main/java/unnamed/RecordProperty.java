package unnamed;

/** One property of a record: its name, annotations, type, and the index its accessor takes. */
public final class RecordProperty {
    public final String name;
    public final ClassRef[] annotations;
    public final TypeRef type;
    public final int index;
    public final PropertyAccessor accessor;

    public RecordProperty(String name, ClassRef[] annotations, TypeRef type, int index, PropertyAccessor accessor) {
        this.name = name;
        this.annotations = annotations;
        this.type = type;
        this.index = index;
        this.accessor = accessor;
    }
}
