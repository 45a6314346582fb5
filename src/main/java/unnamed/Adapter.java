package unnamed;

import android.view.View;

/** Adapts a reader to the view it currently reads. */
public final class Adapter {
    public final ViewReader reader;

    public Adapter(ViewReader reader) {
        this.reader = reader;
    }

    public View current() {
        return reader.view;
    }
}
