package unnamed;

import java.util.HashMap;

/**
 * A composition, with the composition locals provided to it.
 */
public class ComposeContextImpl implements ComposeContext {
    public final HashMap<Object, Object> locals = new HashMap<>();

    /** The value provided for key, or null. */
    public Object read(Object key) {
        return locals.get(key);
    }
}
