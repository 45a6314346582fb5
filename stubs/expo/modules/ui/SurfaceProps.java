// Stand-in for expo-ui's SurfaceProps record (not served as a package): the props of its composable.
package expo.modules.ui;

import expo.modules.kotlin.records.Record;

public class SurfaceProps implements Record {
}
