package unnamed;

/** A callback waiting for the one completion that OnceFlags allows. */
public final class PendingCallback extends CallbackBase {
}
