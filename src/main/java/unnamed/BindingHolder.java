package unnamed;

/** What an AbstractBinding holds between its source and its target while it is live. */
public interface BindingHolder {
}
