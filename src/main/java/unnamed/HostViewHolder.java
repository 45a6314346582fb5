package unnamed;

/** Holds the view that hosts React Native content. */
public final class HostViewHolder {
    public Object view;
}
