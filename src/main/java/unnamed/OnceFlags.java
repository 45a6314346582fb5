package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Whether the one-time callback has fired. */
public final class OnceFlags {
    public static final AtomicBoolean fired = new AtomicBoolean();

    private OnceFlags() {
    }
}
