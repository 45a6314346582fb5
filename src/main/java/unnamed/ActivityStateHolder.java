package unnamed;

import android.app.Activity;

/** The state of an activity's window that its views depend on; refresh applies it again. */
public final class ActivityStateHolder {
    public final Activity activity;

    public ActivityStateHolder(Activity activity) {
        this.activity = activity;
    }

    /** Asks the window to hand its insets out again. */
    public void refresh() {
        activity.getWindow().getDecorView().requestApplyInsets();
    }
}
