package unnamed;

/** The scope of an intrinsic size query. */
public interface IntrinsicsScope extends LayoutScope {
}
