package unnamed;

import android.os.Bundle;
import kotlin.jvm.functions.Function1;

/** Saves a state into a bundle with the saver it was given. */
public final class Bundler {
    private final Function1<Bundle, ?> saver;

    public Bundler(Function1<Bundle, ?> saver) {
        this.saver = saver;
    }

    public void saveState(Bundle bundle) {
        saver.invoke(bundle);
    }
}
