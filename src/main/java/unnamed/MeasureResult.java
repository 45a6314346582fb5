package unnamed;

/**
 * A measured layout's size and placement, as its MeasureScope reports it.
 */
public interface MeasureResult {
}
