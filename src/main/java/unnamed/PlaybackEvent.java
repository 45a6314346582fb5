package unnamed;

/** Something that happened to playback: an item joined or left the queue, or a status changed. */
public abstract class PlaybackEvent {
}
