package unnamed;

import java.util.List;

/** A generic property type with its type arguments. */
public final class GenericTypeSpec extends TypeRef {
  public GenericTypeSpec(Class<?> type, boolean nullable, List<?> arguments) {
    super(type, nullable, arguments, null);
  }
}
