package unnamed;

/**
 * Reads and writes a record's properties by index. Each record's accessor implements one of the
 * pairs; the others throw.
 */
public interface PropertyAccessor {
  default Object get(int index, Object instance) {
    throw new UnsupportedOperationException();
  }

  default void set(Object instance, int index, Object value) {
    throw new UnsupportedOperationException();
  }

  default Object getField(int index, Object instance) {
    throw new UnsupportedOperationException();
  }

  default void setField(Object instance, int index, Object value) {
    throw new UnsupportedOperationException();
  }

  default Object getFieldValue(int index, Object instance) {
    throw new UnsupportedOperationException();
  }

  default void setFieldValue(Object instance, int index, Object value) {
    throw new UnsupportedOperationException();
  }

  default Object getProperty(int index, Object instance) {
    throw new UnsupportedOperationException();
  }

  default void setProperty(Object instance, int index, Object value) {
    throw new UnsupportedOperationException();
  }
}
