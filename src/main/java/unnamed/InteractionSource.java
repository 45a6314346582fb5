package unnamed;

/** The interaction source a text field reports presses and focus to. */
public interface InteractionSource {
}
