// Stand-in for expo-ui's VerticalSlider composable (not served as a package): records itself in the composition.
package unnamed;

import expo.modules.ui.VerticalSliderProps;
import kotlin.jvm.functions.Function1;

public final class VerticalSliderKt {
  private VerticalSliderKt() {
  }

  public static void VerticalSlider(ViewContext view, VerticalSliderProps props, Function1 onValueChange, Function1 onValueChangeFinished, Composer composer, int changed) {
    composer.compose("VerticalSlider", view, props, onValueChange, onValueChangeFinished, changed);
  }
}
