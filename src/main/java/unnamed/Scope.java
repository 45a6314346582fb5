package unnamed;

/** The scope a callback runs in. */
public interface Scope {
}
