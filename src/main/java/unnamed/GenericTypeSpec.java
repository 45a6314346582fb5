package unnamed;

import java.util.List;

/**
 * A parameterized type, such as List<Map<?, Dynamic>>, with its type arguments.
 */
public final class GenericTypeSpec extends TypeRef implements TypeSpecItem {
    public final List<?> arguments;

    public GenericTypeSpec(Class<?> type, boolean nullable, List<?> arguments) {
        super(type, nullable, null);
        this.arguments = arguments;
    }
}
