// Stand-in for expo-ui's RangeSlider composable (not served as a package): records itself in the composition.
package unnamed;

import expo.modules.ui.RangeSliderProps;
import kotlin.jvm.functions.Function1;

public final class RangeSliderKt {
  private RangeSliderKt() {
  }

  public static void RangeSlider(ViewContext view, RangeSliderProps props, Function1 onValueChange, Function1 onValueChangeFinished, Composer composer, int changed) {
    composer.compose("RangeSlider", view, props, onValueChange, onValueChangeFinished, changed);
  }
}
