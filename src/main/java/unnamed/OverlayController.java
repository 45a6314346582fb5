package unnamed;

/** Controls one overlay; dismiss takes it away. */
public class OverlayController {
    public boolean showing = true;

    public void dismiss() {
        showing = false;
    }
}
