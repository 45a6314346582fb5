package unnamed;

import java.util.LinkedHashSet;

/** The layout registry: the nodes whose layout must be measured again, in the order they asked. */
public final class Registry {
    public final LinkedHashSet<Controller> invalidated = new LinkedHashSet<>();

    /** Marks the layout of controller stale and queues it in the shared registry. */
    public static void invalidateLayout(Controller controller) {
        controller.layoutInvalid = true;
        DefaultHolder.shared.invalidated.add(controller);
    }
}
