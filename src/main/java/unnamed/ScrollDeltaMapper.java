package unnamed;

/** Maps a drag (two floats packed, x in the upper 32 bits) onto the scroll axis, reversed if asked. */
public final class ScrollDeltaMapper {
    public final boolean axis;
    public final boolean direction;

    /** axis is true for vertical scrolling; direction is true when reversed. */
    public ScrollDeltaMapper(boolean axis, boolean direction) {
        this.axis = axis;
        this.direction = direction;
    }

    public long mapDelta(boolean vertical, long offset, boolean reversed) {
        float delta = Float.intBitsToFloat((int) (vertical ? offset : offset >> 32)) * (reversed ? -1f : 1f);
        long bits = Float.floatToRawIntBits(delta) & 0xFFFFFFFFL;
        return vertical ? bits : bits << 32;
    }
}
