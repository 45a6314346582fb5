package unnamed;

/**
 * Whether a ToolbarRequester has been bound to its node yet.
 */
public enum ToolbarState {
    Uninitialized,
    Initialized
}
