package unnamed;

/** The colours of a slider. */
public class SliderColors {
}
