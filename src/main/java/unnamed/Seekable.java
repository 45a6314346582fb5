package unnamed;

/** Something that plays media and can jump to a position. */
public interface Seekable {
    void seekTo(long positionMs);
}
