/*
 * Adapts the platform predictive-back API for callers that hold dispatchers and callbacks as plain
 * Objects. createCallback wraps a Kotlin no-argument function in a CallbackAdapter, and the other
 * two methods cast their arguments and forward them to the dispatcher.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import kotlin.jvm.functions.Function0;

public final class BackHandlerCompat {
    public static final BackHandlerCompat INSTANCE = new BackHandlerCompat();

    public final OnBackInvokedCallback createCallback(Function0 action) {
        return new CallbackAdapter(1, action);
    }

    public final void registerCallback(Object dispatcher, int priority, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(priority, (OnBackInvokedCallback) callback);
    }

    public final void unregisterCallback(Object dispatcher, Object callback) {
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
