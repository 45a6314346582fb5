package unnamed;

/** The phases of a recomposer. */
public enum RecomposerPhase {
    ShutDown,
    ShuttingDown,
    Idle
}
