package unnamed;

/** Whether something is collapsed or expanded. */
public enum ExpandState {
    Collapsed,
    Expanded
}
