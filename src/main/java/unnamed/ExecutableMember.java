package unnamed;

import java.lang.reflect.Member;
import java.util.List;

/** A method or constructor seen through reflection. */
public interface ExecutableMember {
    Member getMember();

    /** One TypeVariableRef per type parameter, in declaration order. */
    List getTypeParameters();
}
