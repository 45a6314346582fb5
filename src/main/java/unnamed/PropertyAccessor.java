package unnamed;

/**
 * Reads and writes a record's properties by the index its descriptors carry. Implementations
 * override one of the pairs; get and set reach whichever pair is overridden.
 */
public interface PropertyAccessor {
    default Object get(int index, Object instance) {
        return getField(index, instance);
    }

    default void set(Object instance, int index, Object value) {
        setField(instance, index, value);
    }

    default Object getField(int index, Object instance) {
        return getFieldValue(index, instance);
    }

    default void setField(Object instance, int index, Object value) {
        setFieldValue(instance, index, value);
    }

    default Object getFieldValue(int index, Object instance) {
        return getProperty(index, instance);
    }

    default void setFieldValue(Object instance, int index, Object value) {
        setProperty(instance, index, value);
    }

    default Object getProperty(int index, Object instance) {
        throw new UnsupportedOperationException("no property accessor");
    }

    default void setProperty(Object instance, int index, Object value) {
        throw new UnsupportedOperationException("no property accessor");
    }
}
