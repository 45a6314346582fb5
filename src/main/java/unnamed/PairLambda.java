package unnamed;

import android.graphics.Color;
import android.graphics.Paint;
import expo.modules.ui.ShapeProps;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A callback over two captured values. Kind 20: a recomposer's runner job completed, so it is shut
 * down with the cause. Kind 27: draws a shape outline in its props' colour.
 */
public final class PairLambda implements Function1<Object, Unit> {
    public final Object first;
    public final Object second;
    public final int kind;

    public PairLambda(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object argument) {
        if (kind == 20) {
            RecomposerCore recomposer = (RecomposerCore) first;
            synchronized (recomposer.stateLock) {
                recomposer.closeCause = (Throwable) second;
                recomposer.stateFlow.updateState(null, RecomposerPhase.ShutDown);
            }
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Color color = ((ShapeProps) second).getColor();
            paint.setColor(color == null ? 0xFF000000 : color.toArgb());
            ((DrawingScope) argument).drawContext.getCanvas().drawPath(((ShapeOutline) first).path, paint);
        }
        return Unit.INSTANCE;
    }
}
