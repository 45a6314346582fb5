package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A node that draws with onDraw in each draw pass. */
public final class DrawNode {
    public final Function1<DrawingScope, ?> onDraw;

    public DrawNode(Function1<DrawingScope, ?> onDraw) {
        this.onDraw = onDraw;
    }

    public static Object handle(DrawNode node, DrawingScope scope) {
        node.onDraw.invoke(scope);
        return Unit.INSTANCE;
    }
}
