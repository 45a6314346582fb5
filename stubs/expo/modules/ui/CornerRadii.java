// Stand-in for expo-ui's CornerRadii record (not served as a package): a radius per corner.
package expo.modules.ui;

import expo.modules.kotlin.records.Record;

public class CornerRadii implements Record {
    public float topStart;
    public float topEnd;
    public float bottomStart;
    public float bottomEnd;
}
