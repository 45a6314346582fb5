// Stand-in for expo-ui's RangeSliderProps record (not served as a package): the props of its composable.
package expo.modules.ui;

import expo.modules.kotlin.records.Record;

public class RangeSliderProps implements Record {
}
