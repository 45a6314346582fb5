/*
 * Wraps one long colour value, such as ColorConverter.fromColor makes.
 */
package unnamed;

/** A colour value. */
public final class ColorHolder {
    public final long value;

    public ColorHolder(long value) {
        this.value = value;
    }
}
