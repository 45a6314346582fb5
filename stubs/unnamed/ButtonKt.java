// Stand-in for expo-ui's Button composable (not served as a package): records itself in the composition.
package unnamed;

public final class ButtonKt {
  private ButtonKt() {
  }

  public static void Button(Supplier2 onClick, ThemeConfig theme, ModifierChain modifiers, ComposeModifier content, Composer composer, int changed) {
    composer.compose("Button", onClick, theme, modifiers, content, changed);
  }
}
