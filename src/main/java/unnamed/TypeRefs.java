package unnamed;

import expo.modules.kotlin.records.Field;

/**
 * The annotations of a props item: it is a @Field.
 */
public final class TypeRefs {
    public static final ClassRef[] ITEMS = {new ClassRef(Field.class)};

    private TypeRefs() {
    }
}
