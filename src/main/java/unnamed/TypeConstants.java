/*
 * Static factories that build the type descriptors property descriptors carry, plus shared
 * descriptors for non-null Float, Integer, Boolean and String and for a nullable Float. of and
 * classSpec both build a PropertyTypeSpec, and parameterized and genericSpec both build a
 * GenericTypeSpec; each pair differs only in declared return type and parameter types. The
 * constants are built once, during class initialization.
 */
package unnamed;

import java.util.List;

/** Builds the types that property descriptors carry, and holds the ones they share. */
public final class TypeConstants {
    public static final TypeRef FLOAT = of(Float.class, false, null);
    public static final TypeRef NULLABLE_FLOAT = of(Float.class, true, null);
    public static final TypeRef INT = of(Integer.class, false, null);
    public static final TypeRef BOOLEAN = of(Boolean.class, false, null);
    public static final TypeRef STRING = of(String.class, false, null);
    /** The star projection: any type, null included. */
    public static final PropertyTypeSpec ANY = classSpec(Object.class, true, null);

    private TypeConstants() {
    }

    /**
     * Unlike the other factories, this one takes a raw Class and builds a PropertyType, not a
     * spec.
     */
    public static PropertyType typeOf(Class type, boolean nullable, Object converter) {
        return new PropertyType(type, nullable, converter);
    }

    public static PropertyTypeSpec classSpec(Class<?> type, boolean nullable, Object converter) {
        return new PropertyTypeSpec(type, nullable, converter);
    }

    /**
     * Returning the PropertyTypeSpec as a TypeRef compiles only because PropertyTypeSpec is a
     * TypeRef, so callers get the narrower view.
     */
    public static TypeRef of(Class<?> type, boolean nullable, RecordTypeHandler converter) {
        return new PropertyTypeSpec(type, nullable, converter);
    }

    public static GenericTypeSpec genericSpec(Class<?> type, boolean nullable, List<?> arguments) {
        return new GenericTypeSpec(type, nullable, arguments);
    }

    public static TypeRef parameterized(Class<?> type, boolean nullable, List<?> arguments) {
        return new GenericTypeSpec(type, nullable, arguments);
    }
}
