package unnamed;

/** An expand or collapse animation: its animated fraction. */
public final class Animation {
    public final AnimatedValue animatable;

    public Animation(AnimatedValue animatable) {
        this.animatable = animatable;
    }
}
