package unnamed;

/** A node with state waiting to be applied, and which of its flags, layout and drawing are stale. */
public class Controller {
    public Object pendingState;
    public boolean flagsInvalid;
    public boolean layoutInvalid;
    public boolean drawInvalid;
}
