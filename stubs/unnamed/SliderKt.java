// Stand-in for expo-ui's Slider composable (not served as a package): records itself in the composition.
package unnamed;

import expo.modules.ui.SliderProps;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class SliderKt {
  private SliderKt() {
  }

  public static void Slider(ViewContext view, SliderProps props, Function1 onValueChange, Function1 onValueChangeFinished, Composer composer, int changed) {
    composer.compose("Slider", view, props, onValueChange, onValueChangeFinished, changed);
  }

  /** The list of the given elements (the Slider file's list helper). */
  public static List listOf(TypeRef[] elements) {
    return CollectionsKt.listOf(elements);
  }
}
