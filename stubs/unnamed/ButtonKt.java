// Stand-in for expo-ui's Button composable (not served as a package): records itself in the composition.
package unnamed;

import kotlin.jvm.functions.Function0;

public final class ButtonKt {
  private ButtonKt() {
  }

  public static void Button(Function0 onClick, ThemeConfig theme, ModifierChain modifiers, ComposeModifier content, Composer composer, int changed) {
    composer.compose("Button", onClick, theme, modifiers, content, changed);
  }
}
