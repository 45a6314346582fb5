package unnamed;

import android.app.PendingIntent;

/** Sends the intents of actions. */
public final class PendingIntentSender {
    private PendingIntentSender() {
    }

    /** Sends intent; a cancelled one is dropped. */
    public static void sendIntent(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }
}
