package unnamed;

/** Marks what a node draws as stale. */
public final class Notifier {
    private Notifier() {
    }

    public static void invalidateDraw(Controller controller) {
        controller.drawInvalid = true;
    }
}
