package unnamed;

/** The layer a drawing belongs to. */
public interface LayerOwner {
}
