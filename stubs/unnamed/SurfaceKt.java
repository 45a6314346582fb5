// Stand-in for expo-ui's Surface composable (not served as a package): records itself in the composition.
package unnamed;

import expo.modules.ui.SurfaceProps;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SurfaceKt {
  private SurfaceKt() {
  }

  public static void Surface(ViewContext view, SurfaceProps props, Function0 onClick, Function1 content, Composer composer, int changed) {
    composer.compose("Surface", view, props, onClick, content, changed);
  }
}
