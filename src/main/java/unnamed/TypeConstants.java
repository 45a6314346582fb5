package unnamed;

import java.util.Collections;
import java.util.List;

/** Property types of records. */
public final class TypeConstants {
  public static final TypeRef FLOAT = of(Float.class, false, null);
  public static final TypeRef NULLABLE_FLOAT = of(Float.class, true, null);
  public static final TypeRef INT = of(Integer.class, false, null);
  public static final TypeRef BOOLEAN = of(Boolean.class, false, null);
  public static final TypeRef STRING = of(String.class, false, null);
  public static final TypeRef ANY = of(Object.class, true, null);

  private TypeConstants() {
  }

  public static TypeRef of(Class<?> type, boolean nullable, Object handler) {
    return new TypeRef(type, nullable, Collections.emptyList(), handler);
  }

  public static TypeRef typeOf(Class<?> type, boolean nullable, Object handler) {
    return of(type, nullable, handler);
  }

  public static TypeRef parameterized(Class<?> type, boolean nullable, List<?> arguments) {
    return new TypeRef(type, nullable, arguments, null);
  }

  public static PropertyTypeSpec classSpec(Class<?> type, boolean nullable, Object handler) {
    return new PropertyTypeSpec(type, nullable, handler);
  }

  public static GenericTypeSpec genericSpec(Class<?> type, boolean nullable, List<?> arguments) {
    return new GenericTypeSpec(type, nullable, arguments);
  }
}
