// Stand-in for expo-ui's RNHostView (not served as a package): the view that hosts React Native
// content inside a composable.
package expo.modules.ui;

import android.content.Context;
import android.widget.FrameLayout;

import unnamed.HostViewHolder;

public class RNHostView extends FrameLayout {
    public RNHostView(Context context) {
        super(context);
    }

    /** Makes the host view for holder in context and keeps it there. */
    public static Object p(HostViewHolder holder, Context context) {
        RNHostView view = new RNHostView(context);
        holder.view = view;
        return view;
    }
}
