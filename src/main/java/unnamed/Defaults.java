/*
 * Holds one DefaultsImpl, created with argument 0 when the class loads and shared by all readers.
 */
package unnamed;

public final class Defaults {
    public static final DefaultsImpl instance = new DefaultsImpl(0);
}
