// Stand-in for @expo/ui (not served as a package): the colours of a card, a record read from JS.
package expo.modules.ui;

import android.graphics.Color;

public class CardColors {
    public Color containerColor;
    public Color contentColor;

    public Color getContainerColor() {
        return containerColor;
    }

    public Color getContentColor() {
        return contentColor;
    }
}
