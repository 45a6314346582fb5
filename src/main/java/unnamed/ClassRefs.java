package unnamed;

import expo.modules.kotlin.records.Field;

/**
 * The annotations of a plain record property: it is a @Field.
 */
public final class ClassRefs {
    public static final ClassRef[] DEFAULT = {new ClassRef(Field.class)};

    private ClassRefs() {
    }
}
