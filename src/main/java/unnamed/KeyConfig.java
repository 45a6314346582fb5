package unnamed;

/**
 * The configuration part of a ScaledKey. Two configs are equal only when they are the same object.
 */
public class KeyConfig {
}
