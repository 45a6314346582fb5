package unnamed;

/** The scroll position of a text field's content. */
public interface ScrollStateHolder {
}
