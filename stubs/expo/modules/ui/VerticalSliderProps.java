// Stand-in for @expo/ui's VerticalSliderProps (expo-ui is not served): the props a vertical slider
// is rendered from, as fields with getters.
package expo.modules.ui;

import java.util.List;

public final class VerticalSliderProps {
    public float value;
    public float min;
    public float max;
    public Float lowerLimit;
    public Float upperLimit;
    public Integer steps;
    public Boolean enabled;
    public Boolean reverseDirection;
    public SliderColors colors;
    public List modifiers;

    public float getValue() { return value; }
    public float getMin() { return min; }
    public float getMax() { return max; }
    public Float getLowerLimit() { return lowerLimit; }
    public Float getUpperLimit() { return upperLimit; }
    public Integer getSteps() { return steps; }
    public Boolean getEnabled() { return enabled; }
    public Boolean getReverseDirection() { return reverseDirection; }
    public SliderColors getColors() { return colors; }
    public List getModifiers() { return modifiers; }
}
