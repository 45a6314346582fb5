package unnamed;

import android.view.View;

/** Adapts a reader to the view it currently reads. */
public final class Adapter {
    public final Reader2 reader;

    public Adapter(Reader2 reader) {
        this.reader = reader;
    }

    public View current() {
        return reader.view;
    }
}
