package unnamed;

import java.lang.reflect.TypeVariable;

/** A type parameter of a reflective member. */
public final class TypeVariableRef {
    public final TypeVariable variable;

    public TypeVariableRef(TypeVariable variable) {
        this.variable = variable;
    }
}
