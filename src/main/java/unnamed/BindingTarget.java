package unnamed;

/** The side of an AbstractBinding that values go to. */
public interface BindingTarget {
}
