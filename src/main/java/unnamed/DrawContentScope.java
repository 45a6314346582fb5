package unnamed;

/** A draw pass around a node's content: draws it with drawContent. */
public final class DrawContentScope {
    public final DrawingScope drawScope;
    private final Runnable content;

    public DrawContentScope(DrawingScope drawScope, Runnable content) {
        this.drawScope = drawScope;
        this.content = content;
    }

    public void drawContent() {
        content.run();
    }
}
