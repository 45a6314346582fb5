package unnamed;

/** The container colours of a text field (ARGB): while active and while inactive. */
public class ContainerColors {
    public final long activeColor;
    public final long inactiveColor;

    public ContainerColors(long activeColor, long inactiveColor) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
    }

    /** The active colour while enabled and expanded or refreshing, else the inactive one. */
    public long resolveColor(boolean enabled, boolean expanded, boolean refreshing) {
        return enabled && (expanded || refreshing) ? activeColor : inactiveColor;
    }
}
