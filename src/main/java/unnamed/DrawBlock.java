/*
 * Fills a band path with the current colour of an elevation node's colour animation on each draw
 * pass, and draws nothing while the node has no animation.
 */
package unnamed;

import android.graphics.Paint;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Draws an elevation node's band: fills the band's path with the node's current colour. */
public final class DrawBlock implements Function1<DrawingScope, Unit> {
    public final PathHolder band;
    public final ElevationNode node;

    public DrawBlock(PathHolder band, ElevationNode node, int kind) {
        this.band = band;
        this.node = node;
    }

    @Override
    public Unit invoke(DrawingScope scope) {
        if (node.animationSpec != null) {
            // A new Paint on each pass carries only the colour, so the path is filled with Paint's
            // default fill style.
            Paint paint = new Paint();
            paint.setColor(TextFieldKt.toArgb(((PackedColor) node.animationSpec.current()).value));
            scope.drawContext.getCanvas().drawPath(band.path, paint);
        }
        return Unit.INSTANCE;
    }
}
