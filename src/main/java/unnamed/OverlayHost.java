package unnamed;

/** Hosts overlays; dismiss takes them away. */
public class OverlayHost {
    public boolean showing = true;

    public void dismiss() {
        showing = false;
    }
}
