package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Draws with a lambda in each draw pass. */
public final class DrawCallback implements Function1<DrawingScope, Unit> {
    public final PairLambda draw;

    public DrawCallback(PairLambda draw, int kind) {
        this.draw = draw;
    }

    @Override
    public Unit invoke(DrawingScope scope) {
        return draw.invoke(scope);
    }
}
