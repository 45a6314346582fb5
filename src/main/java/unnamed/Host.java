/*
 * Wraps one Android view in a final field so it can be passed around as a single value.
 */
package unnamed;

import android.view.View;

/** Hosts a view. */
public final class Host {
    public final View view;

    public Host(View view) {
        this.view = view;
    }
}
