/*
 * A single Function1 whose invoke runs one of many unrelated callback bodies, chosen by the kind
 * fixed at construction and applied to the stored target. Each body casts target and argument to
 * the types that kind expects, so a kind paired with the wrong target fails with
 * ClassCastException. Several bodies change the target's state, such as scroll offsets, preference
 * entries or session lists, and then return Unit. Any kind not listed, negative numbers included,
 * falls through to the voice directory lookup.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.inputmethod.InputConnection;

import com.facebook.react.animated.NativeAnimatedModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArrayBuilder;
import com.facebook.react.fabric.mounting.MountItemDispatcher;
import com.facebook.react.fabric.mounting.mountitems.DispatchCommandMountItem;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.swmansion.reanimated.NativeProxy;

import expo.modules.readerengine.KittenOnnxVoice;
import expo.modules.readerengine.KittenVoicePresets;
import expo.modules.readerengine.KittenVoiceTable;
import expo.modules.readerengine.LibraryArchive;
import expo.modules.readerengine.NeuralAssetDownloader;

import io.github.expo.modules.v2.types.TypeDescriptor;

import java.io.File;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;
import kotlinx.coroutines.channels.SendChannel;

public final class FunctionDispatcher implements Function1 {
    // Selects which callback body invoke() runs for the held target.
    public final int kind;
    /**
     * The object the selected body acts on; its required type depends on kind.
     */
    public final Object target;

    public FunctionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes kind 23, whose body closes the given channel with a null cause.
     */
    public FunctionDispatcher(SendChannel channel, CloseSource source) {
        this.kind = 23;
        this.target = channel;
    }

    @Override
    public final Object invoke(Object argument) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                RequestTransformer transformer = (RequestTransformer) target;
                TransformRequest request = (TransformRequest) argument;
                RequestSource source = request.source;
                int startIndex = request.start;
                int endIndex = request.end;
                Object tag = request.tag;
                // Makes a copy of the request whose first field is null, keeping source, range and
                // tag, and returns only the source of the transformed result.
                TransformRequest cleared = new TransformRequest(null, source, startIndex, endIndex, tag);
                TransformRequest transformed = transformer.transform(cleared);
                return transformed.source;
            case 1:
                EventEmitterView emitterView = (EventEmitterView) target;
                int eventValue = ((Integer) argument).intValue();
                ValueDelegate delegate = emitterView.eventTarget;
                KProperty property = EventEmitterView.delegatedProperties[0];
                // The two getClass calls act as null checks before the delegate's value is read.
                delegate.getClass();
                property.getClass();
                EventTargetBase eventTarget = (EventTarget) delegate.value;
                // With no event target yet, nothing is dispatched but Unit is still returned.
                if (eventTarget != null) {
                    ((EventDispatcher) eventTarget.dispatcher).dispatchEvent(new IntValueEvent(SurfaceIds.surfaceIdOf((ReactContext) eventTarget.context), eventTarget.viewTag, eventValue, 1));
                }
                return Unit.INSTANCE;
            case 2:
                CallbackBase callback = (PendingCallback) target;
                // OnceFlags.fired is a static flag shared by every instance of this kind. Only the
                // first call in the process completes its callback; later calls, even for other
                // callbacks, just return Unit.
                if (OnceFlags.fired.compareAndSet(false, true)) {
                    callback.complete(Unit.INSTANCE);
                }
                return Unit.INSTANCE;
            case 3:
                DrawCallbackNode drawNode = (DrawCallbackNode) target;
                CanvasHandle canvas = ((DrawingContext) argument).drawState().canvas();
                Function2 onDraw = drawNode.onDraw;
                // A missing onDraw skips drawing; the canvas is fetched first either way.
                if (onDraw != null) {
                    onDraw.invoke(canvas, (LayerOwner) ((DrawingContext) argument).drawState().owner);
                }
                return Unit.INSTANCE;
            case 4:
                ValueNode valueNode = (ValueNode) target;
                ValueState valueState = (ValueState) argument;
                // The node is updated before onUpdate sees the new state.
                valueNode.update(valueState);
                Function1 onUpdate = valueNode.onUpdate;
                if (onUpdate != null) {
                    onUpdate.invoke(valueState);
                }
                return Unit.INSTANCE;
            case 5:
                DayStampStore stampStore = (DayStampStore) target;
                MutablePrefs prefs = (MutablePrefs) argument;
                PrefKey totalKey = DayStampStore.totalKey;
                long keptCount = 0;
                // Only Set-valued entries count. Each keeps just the stamp for the current time if
                // it holds it, otherwise its key is removed. keptCount counts the sets kept.
                for (Map.Entry entry : (Set<Map.Entry>) prefs.asMap().entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Set) {
                        PrefKey key = (PrefKey) entry.getKey();
                        Set set = (Set) entry.getValue();
                        String stamp = stampStore.stampFor(System.currentTimeMillis());
                        Map map = prefs.entries;
                        // A set holding the current stamp is replaced by an unmodifiable
                        // one-element set of it, dropping other stamps: {a, b, today} becomes
                        // {today}.
                        if (set.contains(stamp)) {
                            keptCount++;
                            HashSet stampOnly = new HashSet(1);
                            Objects.requireNonNull(stamp);
                            if (!stampOnly.add(stamp)) {
                                Checker.illegalArgument(Strings.prefixed(stamp, "duplicate element: "));
                                return null;
                            }
                            prefs.set(key, Collections.unmodifiableSet(stampOnly));
                        } else {
                            key.getClass();
                            // checkMutable runs before each direct removal from prefs.entries.
                            prefs.checkMutable();
                            map.remove(key);
                        }
                    }
                }
                // If no set was kept, the total key is removed; otherwise it stores the count as a
                // Long. Three set entries, two of which hold the stamp, leave total = 2. This body
                // returns null rather than Unit.
                if (keptCount == 0) {
                    totalKey.getClass();
                    prefs.checkMutable();
                    prefs.entries.remove(totalKey);
                    return null;
                }
                prefs.set(totalKey, Long.valueOf(keptCount));
                return null;
            case 6:
                TraversalState traversalState = (TraversalState) target;
                // The first matched node stops the traversal and marks the state inactive;
                // unmatched nodes let it continue.
                if (((TraversableNode) argument).matched) {
                    traversalState.active = false;
                    return TraversalAction.CancelTraversal;
                }
                return TraversalAction.ContinueTraversal;
            case 7:
                ElevationNode elevationNode = (ElevationNode) target;
                CacheDrawContext drawContext = (CacheDrawContext) argument;
                float elevation = ((DpValue) elevationNode.defaultSpec.current()).value;
                // Converts the current elevation from dp to pixels using the draw density.
                float offset = drawContext.getDensity() * elevation;
                PathHolder outlinePath = PathFactory.create();
                Shape shape = elevationNode.shape;
                // Without an explicit shape, the default shape found through ThemeLocals.shapes is
                // resolved and used.
                if (shape == null) {
                    shape = ShapeFactory.resolve(((ThemeShapes) Lookups.current(elevationNode, ThemeLocals.shapes)).defaultShape, 5);
                }
                OutlineUtils.addOutline(outlinePath, shape.createOutline(drawContext.scope.getSize(), drawContext.scope.getLayoutDirection(), drawContext));
                PathHolder clipPath = PathFactory.create();
                // getSize packs the width as float bits in the high 32 bits and the height in the
                // low 32. The rectangle spans the full width and the bottom offset pixels: density
                // 2 and 4 dp on a 100x50 size give offset 8 and rect (0, 42, 100, 50).
                float top = Float.intBitsToFloat((int) (drawContext.scope.getSize() & 4294967295L)) - offset;
                float right = Float.intBitsToFloat((int) (drawContext.scope.getSize() >> 32));
                float bottom = Float.intBitsToFloat((int) (drawContext.scope.getSize() & 4294967295L));
                if (Float.isNaN(0.0f) || Float.isNaN(top) || Float.isNaN(right) || Float.isNaN(bottom)) {
                    PathFactory.invalidRect("Invalid rectangle, make sure no value is NaN");
                }
                // The RectF is allocated lazily on the path holder and reused afterwards.
                if (clipPath.rect == null) {
                    clipPath.rect = new RectF();
                }
                RectF rect = clipPath.rect;
                rect.set(0.0f, top, right, bottom);
                clipPath.path.addRect(clipPath.rect, Path.Direction.CCW);
                PathHolder combined = PathFactory.create();
                // The strip and the outline are combined with path operation 1. The result is
                // drawn through a DrawBlock of kind 26 holding the node.
                combined.op(clipPath, outlinePath, 1);
                return drawContext.drawWith(new DrawBlock(combined, elevationNode, 26));
            case 8:
                InputSessionRegistry registry = (InputSessionRegistry) target;
                InputSession session = (InputSession) argument;
                InputConnection inputConnection = session.connection;
                // The session's connection is closed and cleared first, so a removed session keeps
                // no open connection.
                if (inputConnection != null) {
                    inputConnection.closeConnection();
                    session.connection = null;
                }
                ObjectVector sessions = registry.sessions;
                Object[] items = sessions.content;
                int count = sessions.size;
                int index = 0;
                // Linear search for the first entry equal to the session; -1 means not found, and
                // then nothing is removed.
                while (true) {
                    if (index >= count) {
                        index = -1;
                        break;
                    }
                    if (Intrinsics.areEqual((SessionRef) items[index], session)) {
                        break;
                    }
                    index++;
                }
                if (index >= 0) {
                    sessions.removeAt(index);
                }
                // onEmpty fires whenever the list ends up empty, even when the session was absent
                // and the list was already empty.
                if (sessions.size == 0) {
                    registry.onEmpty.invoke();
                }
                return Unit.INSTANCE;
            case 9:
                return KittenOnnxVoice.phonemize((KittenOnnxVoice) target, (String) argument);
            case 10:
                return KittenVoiceTable.matchesVoiceEntry((KittenVoicePresets.Preset) target, (ZipEntry) argument);
            case 11:
                return ((IndexFormatter) target).format((Integer) argument);
            case 12:
                SnapScrollState snapState = (SnapScrollState) target;
                // The incoming amount is negated, and the return value is the amount consumed,
                // negated back. Scrolling toward a side that cannot move consumes nothing and
                // returns -0.0.
                float delta = -((Float) argument).floatValue();
                float leftover = 0.0f;
                if (delta < 0.0f && !snapState.canScrollForward()) {
                    return Float.valueOf(-0.0f);
                }
                if (delta > 0.0f && !snapState.canScrollBackward()) {
                    return Float.valueOf(-0.0f);
                }
                // A drag must begin with at most half a pixel pending, otherwise
                // Checks.illegalState is called.
                if (!(Math.abs(snapState.pendingScroll) <= 0.5f)) {
                    Checks.illegalState("entered drag with non-zero pending scroll");
                }
                snapState.pendingScroll += delta;
                LayoutSnapshot snapshot = null;
                // Once more than half a pixel is pending, it is rounded to whole steps and the
                // layout is shifted. If a prefetched layout exists, both must shift; otherwise no
                // snapshot is applied and the prefetch handle is cancelled.
                if (Math.abs(snapState.pendingScroll) > 0.5f) {
                    float pending = snapState.pendingScroll;
                    int steps = MathUtils.roundToInt(pending);
                    LayoutSnapshot shifted = ((LayoutSnapshot) snapState.layoutInfo.getValue()).shiftedBy(steps, !snapState.reversed);
                    if (shifted != null) {
                        LayoutSnapshot prefetched = snapState.prefetched;
                        if (prefetched != null) {
                            LayoutSnapshot shiftedPrefetched = prefetched.shiftedBy(steps, true);
                            if (shiftedPrefetched != null) {
                                snapState.prefetched = shiftedPrefetched;
                                snapshot = shifted;
                            }
                        } else {
                            snapshot = shifted;
                        }
                    }
                    if (snapshot != null) {
                        snapState.applyPosition(snapshot, snapState.reversed, true);
                        snapState.remeasureTrigger.setValue(Unit.INSTANCE);
                        // notifyScroll receives the part of the pending amount that was used: the
                        // pending value before applying the position minus the value after.
                        snapState.notifyScroll(pending - snapState.pendingScroll, snapshot);
                    } else {
                        Tree prefetchHandle = snapState.prefetchHandle;
                        if (prefetchHandle != null) {
                            prefetchHandle.cancel();
                        }
                        snapState.notifyScroll(pending - snapState.pendingScroll, snapState.currentInfo());
                    }
                }
                // Any pending amount still above half a pixel was not consumed, so it is cleared
                // and taken off delta. A delta of 3.2 with 2.0 left pending returns -1.2.
                if (!(Math.abs(snapState.pendingScroll) <= 0.5f)) {
                    leftover = snapState.pendingScroll;
                    snapState.pendingScroll = 0.0f;
                    delta -= leftover;
                }
                return Float.valueOf(-delta);
            case 13:
                return new DisposeBlock(11, (OverlayHost) target);
            case 14:
                return new DisposeBlock(13, (OverlayController) target);
            case 15:
                PickerNode pickerNode = (PickerNode) target;
                return pickerNode.itemAt((Integer) argument, pickerNode.items);
            case 16:
                ListScrollState listState = (ListScrollState) target;
                float listDelta = -((Float) argument).floatValue();
                // Same steps as the snap case, but it also marks the state dragged and rounds with
                // Math.round. Blocked scrolling consumes nothing here too.
                if ((listDelta < 0.0f ? listState.canScrollForward() : true) && (listDelta > 0.0f ? listState.canScrollBackward() : true)) {
                    if (!(Math.abs(listState.pendingScroll) <= 0.5f)) {
                        Checks.illegalState("entered drag with non-zero pending scroll");
                    }
                    listState.dragged = true;
                    listState.pendingScroll += listDelta;
                    ListLayoutSnapshot listSnapshot = null;
                    if (Math.abs(listState.pendingScroll) > 0.5f) {
                        float listPending = listState.pendingScroll;
                        int listSteps = Math.round(listPending);
                        ListLayoutSnapshot listShifted = ((ListLayoutSnapshot) listState.layoutInfo.getValue()).shiftedBy(listSteps, !listState.reversed);
                        if (listShifted != null) {
                            ListLayoutSnapshot listPrefetched = listState.prefetched;
                            if (listPrefetched != null) {
                                ListLayoutSnapshot listShiftedPrefetched = listPrefetched.shiftedBy(listSteps, true);
                                if (listShiftedPrefetched != null) {
                                    listState.prefetched = listShiftedPrefetched;
                                    listSnapshot = listShifted;
                                }
                            } else {
                                listSnapshot = listShifted;
                            }
                        }
                        if (listSnapshot != null) {
                            listState.applyPosition(listSnapshot, listState.reversed, true);
                            listState.remeasureTrigger.setValue(Unit.INSTANCE);
                            listState.notifyScroll(listPending - listState.pendingScroll, listSnapshot);
                        } else {
                            Tree listPrefetchHandle = listState.prefetchHandle;
                            if (listPrefetchHandle != null) {
                                listPrefetchHandle.cancel();
                            }
                            listState.notifyScroll(listPending - listState.pendingScroll, listState.currentInfo());
                        }
                    }
                    if (!(Math.abs(listState.pendingScroll) <= 0.5f)) {
                        leftover = listState.pendingScroll;
                        listState.pendingScroll = 0.0f;
                        listDelta -= leftover;
                    }
                } else {
                    // In a blocked direction, -0.0 is returned and neither pendingScroll nor
                    // dragged is touched.
                    return Float.valueOf(-0.0f);
                }
                return Float.valueOf(-listDelta);
            case 17:
                ValueFilter valueFilter = (ValueFilter) target;
                // A null filter accepts every value.
                return valueFilter != null ? valueFilter.accepts(argument) : Boolean.TRUE;
            case 18:
                return LibraryArchive.copyFileText((File) target, (Writer) argument);
            // The argument is only null-checked; the target's action runs whatever it holds.
            case 19:
                ((DrawingContext) argument).getClass();
                ((ActionHandle) target).perform();
                return Unit.INSTANCE;
            case 20:
                return ((PageProvider) target).createPage((Integer) argument);
            case 21:
                Dialog dialog = (ManagedDialog) target;
                // The dialog is shown at once, and the returned DisposeBlock of kind 15 holds it.
                dialog.show();
                return new DisposeBlock(15, dialog);
            case 22:
                return MountItemDispatcher.a((MountItemDispatcher) target, (DispatchCommandMountItem) argument);
            case 23:
                ((SendChannel) target).close(null);
                return Unit.INSTANCE;
            case 24:
                return NativeAnimatedModule.a((HashSet) target, (ReadableArrayBuilder) argument);
            case 25:
                return NativeProxy.a((NativeProxy) target, (Function0) argument);
            case 26:
                // Here the argument is the function and the target is its input; a null result
                // fails the getClass check.
                Boolean matches = (Boolean) ((Function1) argument).invoke((NodeCandidate) target);
                matches.getClass();
                return matches;
            case 27:
                TypeMatcher matcher = (TypeMatcher) target;
                TypeMatcher other = (TypeMatcher) argument;
                TypeDescriptor.Parametrized parametrized = TypeMatcher.parametrized;
                other.getClass();
                // True only when the argument is the very same instance as the target; a null
                // argument fails the getClass check first.
                return Boolean.valueOf(other == matcher);
            case 28:
                // Takes the upper 32 bits of the packed long, so 0x0000000500000009 gives 5.
                int high = (int) (((Source) argument).packed >> 32);
                ((IntSinkImpl) target).setInt(high);
                return Unit.INSTANCE;
            default:
                // Every kind not matched above resolves a voice directory, with the target as
                // Context and the argument as a String.
                return NeuralAssetDownloader.voiceDirectory((Context) target, (String) argument);
        }
    }
}
