package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A composer without a slot table: it runs the content it is given, keeps the nodes the content
 * emits, and reads resources from its context.
 */
public class ComposerImpl extends Composer {
    public final Context context;
    public final List<Object> nodes = new ArrayList<>();
    // True while recomposing content whose earlier output is still in place.
    public boolean skipping;

    public ComposerImpl(Context context) {
        this.context = context;
    }

    /** Whether a group's body runs: when its inputs changed, or when nothing can be skipped. */
    public boolean shouldExecute(int group, boolean execute) {
        return execute || !skipping;
    }

    /** A skipped group keeps the nodes it emitted before, which stay in nodes as they are. */
    public void skipToGroupEnd() {
    }
}
