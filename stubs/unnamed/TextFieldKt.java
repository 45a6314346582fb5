// Stand-in for expo-ui's TextField composable (not served as a package): records itself in the composition.
package unnamed;

public final class TextFieldKt {
  private TextFieldKt() {
  }

  public static void TextField(Supplier2 onValueChange, SliderColors colors, SliderState state, ComposeModifier content, Composer composer, int changed) {
    composer.compose("TextField", onValueChange, colors, state, content, changed);
  }
}
