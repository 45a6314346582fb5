package unnamed;

import android.app.Dialog;
import android.content.Context;

/** A dialog shown and dismissed by an effect. */
public class ManagedDialog extends Dialog {
    public ManagedDialog(Context context) {
        super(context);
    }
}
