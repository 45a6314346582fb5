package unnamed;

/** A modifier that renders its content into a composition. */
public interface ComposeModifier {
  void render(Object scope, Object first, Object second, Composer composer, int changed);
}
