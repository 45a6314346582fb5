/*
 * Maps each ToggleableStateValue ordinal to a case number: ON 1, OFF 2, INDETERMINATE 3, and any
 * other entry 0. Each NoSuchFieldError catch skips a constant that is missing at runtime.
 */
package unnamed;

import expo.modules.ui.ToggleableStateValue;

public abstract class ToggleStateOrdinals {
    public static final int[] toggleableStateOrdinals;

    static {
        int[] ordinals = new int[ToggleableStateValue.values().length];
        try {
            ordinals[ToggleableStateValue.ON.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ToggleableStateValue.OFF.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[ToggleableStateValue.INDETERMINATE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        toggleableStateOrdinals = ordinals;
    }
}
