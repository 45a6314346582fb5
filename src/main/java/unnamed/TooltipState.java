package unnamed;

/** Whether a tooltip is shown. */
public class TooltipState {
}
