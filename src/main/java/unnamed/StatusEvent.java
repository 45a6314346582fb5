package unnamed;

/** A change of the player's status. */
public class StatusEvent extends PlaybackEvent {
}
