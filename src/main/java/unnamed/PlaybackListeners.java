package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Listeners that get the playback events the player does not handle itself. */
public final class PlaybackListeners {
  public final CopyOnWriteArrayList<Consumer<PlaybackEvent>> listeners = new CopyOnWriteArrayList<>();

  public void dispatch(PlaybackEvent event) {
    for (Consumer<PlaybackEvent> listener : listeners) {
      listener.accept(event);
    }
  }
}
