// Stand-in for expo-ui's LinearWavyProgressIndicatorProps record (not served as a package): the props of its progress indicator.
package expo.modules.ui;

import expo.modules.kotlin.records.Record;

public class LinearWavyProgressIndicatorProps implements Record {
    /** The progress from 0 to 1, or null while indeterminate. */
    public Float progress;

    public Float getProgress() {
        return progress;
    }
}
