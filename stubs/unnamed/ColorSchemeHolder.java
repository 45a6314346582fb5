// Stand-in for expo-ui's tooltip box composable (not served as a package): records itself in the
// composition. Also the type of the shape a text field is drawn in.
package unnamed;

import expo.modules.ui.TooltipBoxViewProps;

public class ColorSchemeHolder {
  public static void TooltipBox(ViewContext view, TooltipBoxViewProps props, TooltipState state, TooltipState anchorState, Composer composer, int changed) {
    composer.compose("TooltipBox", view, props, state, anchorState, changed);
  }
}
