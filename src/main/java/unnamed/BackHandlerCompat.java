package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class BackHandlerCompat {
    public static final BackHandlerCompat INSTANCE = new BackHandlerCompat();

    public final OnBackInvokedCallback createCallback(Supplier2 supplier2) {
        return new CallbackAdapter(1, supplier2);
    }

    /**
     * Arguments must be an OnBackInvokedDispatcher and an OnBackInvokedCallback; any other type
     * fails with ClassCastException.
     */
    public final void registerCallback(Object obj, int i, Object obj2) {
        ((OnBackInvokedDispatcher) obj).registerOnBackInvokedCallback(i, (OnBackInvokedCallback) obj2);
    }

    public final void unregisterCallback(Object obj, Object obj2) {
        ((OnBackInvokedDispatcher) obj).unregisterOnBackInvokedCallback((OnBackInvokedCallback) obj2);
    }
}
