/*
 * Packs many unrelated zero-argument tasks into one Function0: kind picks a branch in invoke, and
 * target supplies the object that branch works on. Most branches make one call on target, such as
 * computing a lazy value, creating an adapter or controller, or reading a progress value. A few
 * carry real logic: dispatching positioned callbacks inside a trace section, saving state into a
 * Bundle, flushing exit callbacks from hash sets until no changes remain, and marking layout nodes
 * dirty before requesting a remeasure. Both fields are fixed at construction, so an instance
 * always runs the same branch.
 */
package unnamed;

import android.app.Activity;
import android.app.RemoteAction;
import android.content.Context;
import android.os.Bundle;
import android.os.Trace;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;

import androidx.core.os.BundleKt;
import androidx.lifecycle.LifecycleOwner;

import ca.audioreading.MainActivity;

import com.facebook.react.bridge.ReactContext;

import expo.modules.readerengine.PocketLiteRtVoice;
import expo.modules.readerengine.PocketVoice;
import expo.modules.readerengine.ReaderPlaybackService;
import expo.modules.ui.CircularProgressIndicatorProps;
import expo.modules.ui.CircularWavyProgressIndicatorProps;
import expo.modules.ui.LinearWavyProgressIndicatorProps;

import io.github.expo.modules.v2.react.ReactRuntime;

import java.util.Arrays;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One Function0 whose behaviour is chosen by kind. target must have the type its case casts to, or
 * invoke throws ClassCastException. Any kind above 28 falls to the default branch.
 */
public final class DispatchingCallable implements Function0 {
  /**
   * Selects the branch of invoke; 0 to 28 each have their own case.
   */
  public final int kind;

  /**
   * The object the selected branch casts and acts on; it is read on each call and never replaced.
   */
  public final Object target;

  public DispatchingCallable(final int kind, final Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0:
        return PocketLiteRtVoice.computeLazy((PocketLiteRtVoice) this.target);
      case 1:
        return new ReaderController((ReaderState) this.target);
      case 2:
        return AudioHelper.computeLazy((AudioHelper) this.target);
      case 3:
        return ((CircularWavyProgressIndicatorProps) this.target).getProgress();
      case 4:
        return ((LinearWavyProgressIndicatorProps) this.target).getProgress();
      case 5:
        return ((CircularProgressIndicatorProps) this.target).getProgress();
      case 6:
        return ((ViewModelWrapper) this.target).currentValue();
      case 7:
        return ReactRuntime.Companion.computeLazy((ReactRuntime) this.target);
      case 8:
        return ReaderPlaybackService.pocketInstalledForPlan((PocketVoice) this.target);
      case 9: {
        final PositionListener listener = (PositionListener) this.target;
        // The pending dispatch reference is cleared before dispatching, so the listener no longer
        // points at this scheduled run while its callbacks execute.
        listener.scheduledDispatch = null;
        Trace.beginSection("OnPositionedDispatch");
        // endSection sits in finally, so the trace section closes even if dispatchOnPositioned
        // throws.
        try {
          listener.dispatchOnPositioned();
        } finally {
          Trace.endSection();
        }
        return Unit.INSTANCE;
      }
      case 10: {
        final RecordField field = (RecordField) this.target;
        final Binder binder = field.binder;
        final Object value = field.rawValue;
        // A null rawValue means the field was never set. Checker.fail reports that, and null is
        // returned if fail does not throw.
        if (value != null) {
          return binder.convert(field, value);
        }
        Checker.fail("Value should be initialized");
        return null;
      }
      case 11: {
        final Bundler bundler = ((Session) this.target).bundler;
        if (bundler != null) {
          // An empty Bundle built from an empty Pair array, which saveState then fills.
          final Bundle bundle = BundleKt.bundleOf(Arrays.copyOf(new Pair[0], 0));
          bundler.saveState(bundle);
          // Null is returned both when there is no bundler and when it saved nothing, so callers
          // never receive an empty Bundle.
          if (!bundle.isEmpty()) {
            return bundle;
          }
        }
        return null;
      }
      case 12:
        return Handles.resolve((Handle) this.target);
      case 13: {
        final LifecycleOwner owner = (Owner) this.target;
        owner.getLifecycle().addObserver(new Observer(0, owner));
        return Unit.INSTANCE;
      }
      case 14:
        return new Adapter((ViewReader) this.target);
      case 15: {
        final State state = (State) this.target;
        // bounds and rect are updated together; when no bounds are current, both become null.
        final Bounds bounds = (Bounds) Lookups.currentValueOf(state, Key.BOUNDS);
        state.bounds = bounds;
        state.rect = bounds != null ? new LayoutRect(bounds.left, bounds.top, bounds.right, bounds.bottom) : null;
        return Unit.INSTANCE;
      }
      case 16:
        return (HeldValue) ((StateHolder) this.target).state.getValue();
      case 17:
        // An animated value at or below 0.02 counts as Collapsed. For example, 0.01 gives
        // Collapsed and 0.5 gives Expanded.
        return ((Number) ((Animation) this.target).animatable.current()).floatValue() <= 0.02F
          ? ExpandState.Collapsed
          : ExpandState.Expanded;
      case 18:
        return this.target;
      case 19: {
        final Modifier modifier = (Modifier) this.target;
        // Returns the cached entry for the current packed size only when that size is specified
        // and not empty; otherwise it returns null.
        final Lazy sizeState = modifier.size;
        // 9205357640488583168L packs two NaN floats, i.e. an unspecified size
        return ((Size) sizeState.getValue()).packed != 9205357640488583168L && !Size.isEmpty(((Size) sizeState.getValue()).packed)
          ? modifier.cache.get(((Size) sizeState.getValue()).packed)
          : null;
      }
      case 20: {
        final Sync sync = (Sync) this.target;
        do {
          // dispatching blocks re-entry while callbacks run. A nested call on the same thread
          // re-enters the reentrant lock but skips the work, and the outer loop repeats while
          // hasPendingChanges reports more.
          synchronized (sync.lock) {
            if (!sync.dispatching) {
              sync.dispatching = true;
              try {
                final ObjectVector entries = sync.entries;
                final Object[] content = entries.content;
                final int size = entries.size;
                for (int index = 0; index < size; index++) {
                  final Entry entry = (Entry) content[index];
                  final OpenHashSet keys = entry.keys;
                  final Function1 onExit = entry.onExit;
                  final Object[] elements = keys.elements;
                  final long[] metadata = keys.metadata;
                  final int last = metadata.length - 2;
                  // visit every occupied slot of the hash set's metadata groups
                  if (last >= 0) {
                    int group = 0;
                    while (true) {
                      long slot = metadata[group];
                      // The constant equals 0x8080808080808080. A match means every byte in the
                      // group has its high bit set and its lowest bit clear, so the group holds no
                      // element and is skipped.
                      if ((~slot << 7 & slot & 0x8080808080808080L) != -9187201950435737472L) {
                        // Groups before last scan 8 slots and the last group scans 7. With last 3,
                        // group 0 gives ~(-3) >>> 31 = 0, so count is 8; group 3 gives ~0 >>> 31 =
                        // 1, so count is 7.
                        final int count = 8 - (~(group - last) >>> 31);
                        for (int j = 0; j < count; j++) {
                          // A byte below 128 marks an occupied slot, and its element sits at index
                          // group * 8 + j.
                          if ((slot & 0xffL) < 128L) {
                            onExit.invoke(elements[(group << 3) + j]);
                          }
                          slot >>= 8;
                        }
                        // Only the last group has a count of 7, so this stops once that group is
                        // scanned.
                        if (count != 8) {
                          break;
                        }
                      }
                      if (group == last) {
                        break;
                      }
                      group++;
                    }
                  }
                  // Keys are cleared after all their onExit calls, so each key is reported once
                  // per pass.
                  keys.clear();
                }
              } finally {
                // Reset in finally, so an exception from onExit does not leave dispatching stuck
                // at true.
                sync.dispatching = false;
              }
            }
          }
        } while (sync.hasPendingChanges());
        return Unit.INSTANCE;
      }
      case 21: {
        final Speech speech = (Speech) this.target;
        // The new TextToSpeech is stored on speech and also returned; InitListener receives its
        // init callback.
        return speech.textToSpeech = new TextToSpeech(speech.getAppContext().b.f(), new InitListener(0, speech));
      }
      case 22: {
        // Inflated with no parent view, so the layout is not attached anywhere.
        return (ViewGroup) View.inflate((MainActivity) ((InflationContext) this.target).context, 2131493000, null);
      }
      case 23: {
        final Context context = ((Host) this.target).view.getContext();
        // Each step may yield null. A context that is not a ReactContext, no current activity, or
        // an activity that is not an ActivityHost all skip the refresh.
        final ReactContext reactContext = context instanceof ReactContext
          ? (ReactContext) context
          : null;
        final Activity activity = reactContext != null
          ? reactContext.getCurrentActivity()
          : null;
        if (activity instanceof ActivityHost) {
          final ActivityStateHolder activityState = ((ActivityHost) activity).activityState();
          if (activityState != null) {
            activityState.refresh();
          }
        }
        return Unit.INSTANCE;
      }
      case 24: {
        final Coordinator root = ((Supplier) this.target).getCoordinator();
        final Tree tree = root.tree;
        final int size = ((ObjectVector) ((Holder) tree.children()).items).size;
        // Work happens only when the child count differs from lastChildCount; this branch does not
        // update lastChildCount.
        if (root.lastChildCount != size) {
          final Table backingMap = root.nodes;
          final Object[] values = backingMap.values;
          final long[] metadata = backingMap.metadata;
          final int last = metadata.length - 2;
          // mark every node stored in the table's occupied slots
          if (last >= 0) {
            int group = 0;
            while (true) {
              long slot = metadata[group];
              // Uses the same group scan as the exit-callback branch, here setting dirty on each
              // stored LayoutNode.
              if ((~slot << 7 & slot & 0x8080808080808080L) != -9187201950435737472L) {
                final int count = 8 - (~(group - last) >>> 31);
                for (int j = 0; j < count; j++) {
                  if ((slot & 0xffL) < 128L) {
                    ((LayoutNode) values[(group << 3) + j]).dirty = true;
                  }
                  slot >>= 8;
                }
                if (count != 8) {
                  break;
                }
              }
              if (group == last) {
                break;
              }
              group++;
            }
          }
          // With a pending root, a pending remeasure is requested unless the delegate already has
          // one pending. Otherwise a normal remeasure is requested unless one is already pending.
          if (tree.pendingRoot != null) {
            if (!tree.delegate.pending) {
              Tree.requestPendingRemeasure(tree, false, 7);
            }
          } else if (!tree.isRemeasurePending()) {
            Tree.requestRemeasure(tree, false, 7);
          }
        }
        return Unit.INSTANCE;
      }
      case 25: {
        final Controller controller = (Controller) this.target;
        // Pending state is cleared before flags, layout and draw are invalidated, and this branch
        // always returns true.
        controller.pendingState = null;
        ChangedFlagsKt.invalidateFlags(controller);
        Registry.invalidateLayout(controller);
        Notifier.invalidateDraw(controller);
        return Boolean.TRUE;
      }
      case 26:
        PendingIntentSender.sendIntent(((RemoteAction) this.target).getActionIntent());
        return Unit.INSTANCE;
      case 27: {
        final LayoutSource chip = (Chip) this.target;
        // An inactive chip gets the shared EmptyLayout instead of a layout pass.
        return chip.active ? Layouter.layout(chip) : EmptyLayout.INSTANCE;
      }
      case 28: {
        final Model model = (Model) this.target;
        // Interpolates between startValue and endValue using fraction and the source value read
        // from sourceState at call time.
        final long value = Calc.interpolate(model.startValue, model.endValue, model.fraction, ((Source) model.sourceState.getValue()).value);
        return new Result(value);
      }
      default:
        // The input connection is created on the wrapper's view with fullEditor set to false.
        return new BaseInputConnection(((Wrapper) this.target).view, false);
    }
  }
}
