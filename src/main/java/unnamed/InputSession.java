package unnamed;

import android.view.inputmethod.InputConnection;

/** An input session and its connection, null once closed. */
public final class InputSession implements SessionRef {
    public InputConnection connection;

    public InputSession(InputConnection connection) {
        this.connection = connection;
    }
}
