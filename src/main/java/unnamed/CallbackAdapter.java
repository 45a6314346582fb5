package unnamed;

import android.window.OnBackInvokedCallback;

import kotlin.jvm.functions.Function0;

/** A back callback (API 33) that runs its action when the system delivers a back gesture. */
public final class CallbackAdapter implements OnBackInvokedCallback {
    public final int kind;
    public final Function0 action;

    public CallbackAdapter(int kind, Function0 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onBackInvoked() {
        action.invoke();
    }
}
