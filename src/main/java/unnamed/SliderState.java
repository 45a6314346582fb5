package unnamed;

/** The state of a slider: its value as the user drags it. */
public class SliderState {
}
