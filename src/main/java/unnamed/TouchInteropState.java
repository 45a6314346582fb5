package unnamed;

/** Hands the motion events of a composable to a view's handler (a Function1 of a MotionEvent). */
public final class TouchInteropState {
    private final Object handler;

    public TouchInteropState(Object handler) {
        this.handler = handler;
    }

    public Object getHandler() {
        return handler;
    }
}
