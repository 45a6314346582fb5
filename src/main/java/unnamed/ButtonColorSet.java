/*
 * Holds six packed button colours, fixed at construction: a container and content pair, a border
 * colour and its active variant, and a disabled container and content pair.
 */
package unnamed;

/**
 * The colours of a button, packed as PackedColor describes.
 */
public final class ButtonColorSet {
    public final long containerColor;
    public final long contentColor;
    public final long borderColor;
    public final long borderActiveColor;
    public final long disabledContainerColor;
    public final long disabledContentColor;

    /**
     * Arguments are taken in field order, and all six are longs, so two swapped arguments still
     * compile and store colours under the wrong names.
     */
    public ButtonColorSet(long containerColor, long contentColor, long borderColor, long borderActiveColor, long disabledContainerColor, long disabledContentColor) {
        this.containerColor = containerColor;
        this.contentColor = contentColor;
        this.borderColor = borderColor;
        this.borderActiveColor = borderActiveColor;
        this.disabledContainerColor = disabledContainerColor;
        this.disabledContentColor = disabledContentColor;
    }
}
