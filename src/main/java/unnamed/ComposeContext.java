package unnamed;

/**
 * The composition a composable runs in.
 */
public interface ComposeContext {
}
