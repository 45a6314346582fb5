package unnamed;

import kotlin.jvm.functions.Function2;

/** A node that hands each draw to onDraw with the canvas and the layer. */
public final class DrawCallbackNode {
    public Function2 onDraw;
}
