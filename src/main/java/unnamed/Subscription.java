package unnamed;

/** A subscription of a snapshot flow. */
public final class Subscription {
}
