package unnamed;

/**
 * Marks a class as props that a view is rendered from.
 */
public final class BaseProps {
    private BaseProps() {
    }
}
