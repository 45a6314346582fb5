package unnamed;

/**
 * The composition local that holds the ToolbarHost.
 */
public final class ToolbarKeys {
    public static final String TOOLBAR = "toolbar";

    private ToolbarKeys() {
    }
}
