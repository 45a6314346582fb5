package unnamed;

import android.window.OnBackInvokedCallback;

/** A back callback (API 33) that runs its action when the system delivers a back gesture. */
public final class CallbackAdapter implements OnBackInvokedCallback {
    public final int kind;
    public final Supplier2 action;

    public CallbackAdapter(int kind, Supplier2 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onBackInvoked() {
        action.invoke();
    }
}
