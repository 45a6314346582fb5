package unnamed;

public abstract class EnumSwitchMap {

    public static final int[] modeOrdinals;
    static {
        // One slot per Mode ordinal. Slots left at 0 match no switch case.
        int[] ordinals = new int[Mode.values().length];

        try {
            // The constant with ordinal 2 maps to the first switch case
            ordinals[2] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        modeOrdinals = ordinals;
    }
}
