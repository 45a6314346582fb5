package unnamed;

/** Marks a record as one that a view module's props are read into. */
public final class ViewModule {
    private ViewModule() {
    }
}
