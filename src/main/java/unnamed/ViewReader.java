package unnamed;

import android.view.View;

/** Reads which view is current. */
public final class ViewReader {
    public View view;
}
