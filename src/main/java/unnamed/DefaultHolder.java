/*
 * Holds one Registry instance, created at class initialization.
 */
package unnamed;

public final class DefaultHolder {
    public static final Registry shared = new Registry();
}
