package unnamed;

/** A mode with three settings. */
public enum Mode {
    Off,
    On,
    Auto
}
