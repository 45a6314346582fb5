// Stand-in for expo-ui's vertical slider props record (not served as a package).
package expo.modules.ui;

import expo.modules.kotlin.records.Field;
import expo.modules.kotlin.records.Record;
import java.util.List;

public class VerticalSliderProps implements Record {
  @Field public float value;
  @Field public float min;
  @Field public float max = 1f;
  @Field public Float lowerLimit;
  @Field public Float upperLimit;
  @Field public int steps;
  @Field public boolean enabled = true;
  @Field public boolean reverseDirection;
  @Field public SliderColors colors;
  @Field public List modifiers;

  public float getValue() {
    return value;
  }

  public float getMin() {
    return min;
  }

  public float getMax() {
    return max;
  }

  public Float getLowerLimit() {
    return lowerLimit;
  }

  public Float getUpperLimit() {
    return upperLimit;
  }

  public int getSteps() {
    return steps;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public boolean getReverseDirection() {
    return reverseDirection;
  }

  public SliderColors getColors() {
    return colors;
  }

  public List getModifiers() {
    return modifiers;
  }
}
