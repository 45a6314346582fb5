package unnamed;

import java.util.List;

/** A property type: its class, whether it is nullable, its type arguments and its converter. */
public class TypeRef implements PropertyType, TypeSpecItem {
  public final Class<?> type;
  public final boolean nullable;
  public final List<?> arguments;
  public final Object handler;

  public TypeRef(Class<?> type, boolean nullable, List<?> arguments, Object handler) {
    this.type = type;
    this.nullable = nullable;
    this.arguments = arguments;
    this.handler = handler;
  }
}
