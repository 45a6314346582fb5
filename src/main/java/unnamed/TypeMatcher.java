package unnamed;

import io.github.expo.modules.v2.types.TypeDescriptor;
import java.util.Collections;

/** Matches a JS value's type; every matcher is its own type. */
public final class TypeMatcher {
    public static final TypeDescriptor.Parametrized parametrized = new TypeDescriptor.Parametrized("List", Collections.emptyList());
}
