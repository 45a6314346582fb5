// Stand-in for expo-ui's padding record (not served as a package): start, top, end and bottom padding in dp.
package expo.modules.ui;

import expo.modules.kotlin.records.Field;
import expo.modules.kotlin.records.Record;

public class PaddingValuesRecord implements Record {
  @Field public Float start;
  @Field public Float top;
  @Field public Float end;
  @Field public Float bottom;

  public Float getStart() {
    return start;
  }

  public Float getTop() {
    return top;
  }

  public Float getEnd() {
    return end;
  }

  public Float getBottom() {
    return bottom;
  }
}
