// Stand-in for expo-ui's slider colours record (not served as a package).
package expo.modules.ui;

import expo.modules.kotlin.records.Record;

public class SliderColors implements Record {
}
