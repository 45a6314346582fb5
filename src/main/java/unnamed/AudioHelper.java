package unnamed;

import android.content.Context;
import android.media.AudioManager;

/** Audio for a context; the audio manager is looked up when first needed. */
public final class AudioHelper {
    public final Context context;

    public AudioHelper(Context context) {
        this.context = context;
    }

    public static Object computeLazy(AudioHelper helper) {
        return helper.context.getSystemService(AudioManager.class);
    }
}
