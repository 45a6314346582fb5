package unnamed;

import android.view.View;

/** Reads which view is current. */
public final class Reader2 {
    public View view;
}
