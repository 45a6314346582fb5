package unnamed;

/** The inner content of a text field, with the state it is drawn in. */
public final class ContentLambda {
    public final boolean enabled;
    public final boolean showIcon;
    public final Key contentPadding;
    public final ContainerColors colors;
    public final Shape shape;
    public final int kind;

    public ContentLambda(boolean enabled, boolean showIcon, Key contentPadding, ContainerColors colors, Shape shape, int kind) {
        this.enabled = enabled;
        this.showIcon = showIcon;
        this.contentPadding = contentPadding;
        this.colors = colors;
        this.shape = shape;
        this.kind = kind;
    }
}
