package unnamed;

import android.app.Dialog;
import kotlinx.coroutines.DisposableHandle;

/** Undoes what an effect showed when the effect leaves: kind 11 an overlay host, 13 an overlay, 15 a dialog. */
public final class DisposeBlock implements DisposableHandle {
    public final int kind;
    public final Object target;

    public DisposeBlock(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void dispose() {
        switch (kind) {
            case 11:
                ((OverlayHost) target).dismiss();
                break;
            case 13:
                ((OverlayController) target).dismiss();
                break;
            default:
                ((Dialog) target).dismiss();
        }
    }
}
