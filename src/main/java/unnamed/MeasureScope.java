package unnamed;

import java.util.Map;

/**
 * What a layout node sees while it measures: the density, and the layout it reports its size and
 * its child's placement to.
 */
public interface MeasureScope extends IntrinsicMeasureScope {
    MeasureResult layout(int width, int height, Map alignmentLines, PlacementLambda placement);
}
