// Stand-in for expo-ui's TextField composable (not served as a package): records itself in the composition;
// with the colour packing its file holds.
package unnamed;

import kotlin.jvm.functions.Function0;

public final class TextFieldKt {
  private TextFieldKt() {
  }

  public static void TextField(Function0 onValueChange, SliderColors colors, SliderState state, ComposeModifier content, Composer composer, int changed) {
    composer.compose("TextField", onValueChange, colors, state, content, changed);
  }

  /** A colour value from an sRGB ARGB int: the ARGB bits in the upper 32 bits. */
  public static long toColorLong(int argb) {
    return (argb & 0xFFFFFFFFL) << 32;
  }

  /** The sRGB ARGB int of a colour value made by toColorLong. */
  public static int toArgb(long color) {
    return (int) (color >>> 32);
  }
}
