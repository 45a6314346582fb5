package unnamed;

/** The shape a component is outlined with. */
public interface ProgressListener {
}
