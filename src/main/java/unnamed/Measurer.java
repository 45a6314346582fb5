package unnamed;

/**
 * Measures content for layout.
 */
public interface Measurer {
}
