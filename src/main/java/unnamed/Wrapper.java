package unnamed;

import android.view.View;

/** Wraps the view input connections are made for. */
public final class Wrapper {
    public final View view;

    public Wrapper(View view) {
        this.view = view;
    }
}
