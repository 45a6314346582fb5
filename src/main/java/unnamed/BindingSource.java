package unnamed;

/** The side of an AbstractBinding that values come from. */
public interface BindingSource {
}
