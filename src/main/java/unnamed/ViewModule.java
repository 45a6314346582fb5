package unnamed;

/** Marks a record that belongs to a view module. */
public final class ViewModule {
  private ViewModule() {
  }
}
