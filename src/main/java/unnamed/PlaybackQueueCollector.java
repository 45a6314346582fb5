/*
 * Collects playback events from a flow and keeps an ordered list of those currently in effect,
 * treating the last element as the top. Status events go to the player's handler once it is ready,
 * and to its listeners before that. Add, remove and session events update the list and the session
 * flag in state. After such a change, the new top is compared with lastEmitted; if it differs, a
 * volume fade toward the new top is launched in scope, or a slide when the list is empty.
 * lastEmitted then records the top, so an unchanged top starts nothing.
 */
package unnamed;

import com.google.common.base.Objects;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.FlowCollector;

public final class PlaybackQueueCollector implements FlowCollector {

    public final CollectorState state;
    public final PlayerHost player;
    public final ArrayList queue;
    public final EmittedHolder lastEmitted;
    public final CoroutineScope scope;

    public PlaybackQueueCollector(CollectorState state, PlayerHost player, ArrayList queue,
                                  EmittedHolder lastEmitted, CoroutineScope scope) {
        this.state = state;
        this.player = player;
        this.queue = queue;
        this.lastEmitted = lastEmitted;
        this.scope = scope;
    }

    @Override
    public final Object emit(Object value, Continuation completion) {
        PlaybackEvent event = (PlaybackEvent) value;
        if (event instanceof StatusEvent) {
            if (this.player.ready) {
                this.player.handleStatus((StatusEvent) event);
            } else {
                this.player.listeners.dispatch(event);
            }
        }

        if (event instanceof TrackAdded) {
            queue.add(event);
        } else if (event instanceof TrackRemoved) {
            // ArrayList.remove(Object) drops the first equal element and does nothing if no
            // element is equal.
            queue.remove(((TrackRemoved) event).item);
        } else if (event instanceof SessionStarted) {
            queue.add(event);
            this.state.value = true;
        } else if (event instanceof SessionEnded) {
            queue.remove(((SessionEnded) event).item);
            int i = 0;
            int count = queue.size();
            // The session stays active while another SessionStarted remains queued
            boolean sessionActive = false;

            // For example, with two SessionStarted entries and one SessionEnded, one
            // SessionStarted remains and the flag stays true.
            while (i < count) {
                if (queue.get(i) instanceof SessionStarted) {
                    sessionActive = true;
                    break;
                }

                ++i;
            }

            if (!sessionActive) {
                this.state.value = false;
            }
        } else if (event instanceof QueueInserted) {
            queue.add(event);
        } else if (event instanceof QueueRemoved) {
            queue.remove(((QueueRemoved) event).item);
        } else if (event instanceof QueueCleared) {
            queue.remove(((QueueCleared) event).item);
        } else {
            // Other events leave the queue unchanged
            return Unit.INSTANCE;
        }


        // --- Transitions ---
        PlaybackEvent currentTop = (PlaybackEvent) CollectionsKt.lastOrNull(queue);
        // Taken once; only the branch for a non-empty list reads it.
        PlayerSnapshot snapshot = this.player.snapshot(false);

        // Guava's Objects.equal is null-safe, so an empty list following a non-empty one counts as
        // a change.
        if (!Objects.equal(this.lastEmitted.value, currentTop)) {
            if (currentTop != null) {
                // New top primary state
                float targetVolume = 0.0F;
                boolean isTrackAdded = currentTop instanceof TrackAdded;

                if (isTrackAdded) {
                    // The target volume depends on both the top's type and the matching visibility
                    // in the snapshot; a TrackAdded top with a TrackVisible trackState fades to
                    // 0.08, and to 0 otherwise.
                    targetVolume = (snapshot.trackState instanceof TrackVisible) ? 0.08F : 0.0F;
                } else if (currentTop instanceof SessionStarted) {
                    targetVolume = (snapshot.sessionState instanceof SessionVisible) ? 0.1F : 0.0F;
                } else if (currentTop instanceof QueueInserted) {
                    targetVolume = (snapshot.queueState instanceof QueueVisible) ? 0.16F : 0.0F;
                }

                TweenSpec volumeMotion = Motions.DEFAULT;
                if (isTrackAdded) {
                    volumeMotion = Motions.DEFAULT;
                } else if (currentTop instanceof SessionStarted) {
                    // Session and queue tops use a 45-unit tween, while track tops keep the
                    // default.
                    volumeMotion = new TweenSpec(45, 0, Easings.STANDARD);
                } else if (currentTop instanceof QueueInserted) {
                    volumeMotion = new TweenSpec(45, 0, Easings.STANDARD);
                }

                Launcher.launch(this.scope, null, null,
                        new VolumeFadeAction(this.player, targetVolume, volumeMotion, null), 3);
            } else {
                EmittedHolder holder = this.lastEmitted;
                TweenSpec outgoingMotion = Motions.DEFAULT;
                PlaybackEvent prev = (PlaybackEvent) holder.value;
                // Only a previous top that is QueueInserted, and neither of the other two types,
                // gets the 150-unit tween for the slide.
                if (!(prev instanceof TrackAdded) && !(prev instanceof SessionStarted)
                        && prev instanceof QueueInserted) {
                    outgoingMotion = new TweenSpec(150, 0, Easings.STANDARD);
                }

                Launcher.launch(this.scope, null, null,
                        new SlideAction(this.player, outgoingMotion, null, 16), 3);
            }

            if (event instanceof PlaybackStopped) {
                Launcher.launch(this.scope, null, null, new StopAction(20, null, this.player), 3);
            }

            // Recorded after the launches, so the next event is compared against this top.
            this.lastEmitted.value = currentTop;
        }

        return Unit.INSTANCE;
    }
}
