// Stand-in for expo-ui's TooltipBoxViewProps record (not served as a package): the props of its composable.
package expo.modules.ui;

import expo.modules.kotlin.records.Record;

public class TooltipBoxViewProps implements Record {
}
