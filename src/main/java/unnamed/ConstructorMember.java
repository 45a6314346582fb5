/*
 * Wraps a reflected Constructor as an executable member, exposing the constructor and turning its
 * type variables into TypeVariableRef wrappers in declaration order.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;

public final class ConstructorMember extends ReflectMemberBase implements ExecutableMember {
    public final Constructor constructor;

    public ConstructorMember(Constructor constructor) {
        super();
        this.constructor = constructor;
    }

    @Override
    public Member getMember() {
        return constructor;
    }

    @Override  // unnamed.ExecutableMember
    public ArrayList getTypeParameters() {
        TypeVariable[] typeVariables = constructor.getTypeParameters();
        // getClass serves only as a null check on the returned array.
        typeVariables.getClass();
        // The list is presized to the number of type variables; a constructor with none gives an
        // empty list.
        ArrayList typeParameters = new ArrayList(typeVariables.length);
        for (TypeVariable typeVariable : typeVariables) {
            typeParameters.add(new TypeVariableRef(typeVariable));
        }
        return typeParameters;
    }
}
