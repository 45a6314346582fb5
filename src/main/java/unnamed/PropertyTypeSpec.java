package unnamed;

import java.util.Collections;

/** A plain class property type. */
public final class PropertyTypeSpec extends TypeRef {
  public PropertyTypeSpec(Class<?> type, boolean nullable, Object handler) {
    super(type, nullable, Collections.emptyList(), handler);
  }
}
