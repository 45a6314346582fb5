/*
 * Implements a one-argument function whose behavior is picked by caseId. Each case casts the
 * stored target and the argument to the types that case expects, then runs one small action. These
 * actions include snapping a pager, consuming scroll deltas, configuring graphics layers,
 * finishing React host startup and shutting down a recomposer. A target or argument of the wrong
 * type for its case raises ClassCastException. Any caseId without its own branch falls to the
 * default branch, which writes a packed width and height into MeasuredSize state.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.inspector.FrameTimingSequence;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.ReactHostInspectorTarget;

import expo.modules.readerengine.PocketFrenchText;
import expo.modules.readerengine.PocketPipeline;
import expo.modules.readerengine.PocketRetentionStore;
import expo.modules.readerengine.ReaderEngineModule;
import expo.modules.ui.CornerRadii;
import expo.modules.ui.RNHostView;
import expo.modules.ui.ShapeProps;
import expo.modules.ui.ShapeRecord;
import expo.modules.ui.ShapeType;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.Job;

import org.json.JSONObject;

public final class LambdaDispatcher implements Function1 {
    public final int caseId;
    public final Object target;

    /**
     * Host and options are not kept; only the size is stored, with caseId 29 so invoke reaches the
     * default branch.
     */
    public LambdaDispatcher(MeasureHost host, MeasuredSize size, MeasureOptions options) {
        this.caseId = 29;
        this.target = size;
    }

    /**
     * Stores the handler under caseId 2, the page-snap case; the spec is not kept.
     */
    public LambdaDispatcher(PagerScrollHandler handler, PagerSnapSpec spec) {
        this.caseId = 2;
        this.target = handler;
    }

    public LambdaDispatcher(int id, Object lambda) {
        this.caseId = id;
        this.target = lambda;
    }

    @Override
    public final Object invoke(Object argument) {
        // Only case 10 assigns this, so case 10 returns null when its task succeeds with a null
        // result.
        Unit unit = null;
        switch (this.caseId) {
            // Passes the argument to the stored Consumer as an Entry and answers true.
            case 0: {
                Consumer consumer = (Consumer)this.target;
                consumer.accept((Entry)argument);
                return true;
            }
            case 1: {
                TransformNode node = (TransformNode)this.target;
                node.update(node.currentState, (StateUpdate)argument);
                return Unit.INSTANCE;
            }
            case 2: {
                PagerScrollHandler handler = (PagerScrollHandler)this.target;
                float delta = (Float)argument;
                PagerModel pager = handler.pagerState;
                // A zero page stride gives a zero page delta instead of dividing by zero;
                // otherwise a delta of 900 with stride 400 is 2.25 pages, rounded to 2.
                int pageDelta = MathUtils.roundToInt(pager.getPageStride() != 0 ? delta / pager.getPageStride() : 0.0F);
                int currentPage = ((IntState)pager.scrollPosition.currentPageState).getValue();
                // From page 4 that delta requests page 6, which clampPage may still pull back
                // before it becomes the target page.
                int page = pager.clampPage(currentPage + pageDelta);
                pager.targetPageState.setValue(page);
                return Unit.INSTANCE;
            }
            // Cases 3, 4, 5, 8, 12, 20 and 22 hand the stored target and the argument to a helper
            // and return its result, or Unit, with no further logic.
            case 3:
                return PocketFrenchText.countTokens((PocketFrenchText)this.target, (String)argument);
            case 4:
                return PocketPipeline.countTokens((PocketPipeline)this.target, (String)argument);
            case 5: {
                JSONObject json = (JSONObject)this.target;
                return PocketRetentionStore.lookupKey(json, (String)argument);
            }
            case 6: {
                TouchInteropState state = (TouchInteropState)this.target;
                MotionEvent event = (MotionEvent)argument;
                Function1 handler = (Function1)state.getHandler();
                handler.invoke(event);
                return Unit.INSTANCE;
            }
            case 7: {
                OverscrollRotation rotation = (OverscrollRotation)this.target;
                DrawContentScope scope = (DrawContentScope)argument;
                float scale = rotation.getScale();
                // Rotation applies only when scale exceeds 1 and grows with it: scale 1.5 gives
                // -(0.5) * 180 = -90 degrees around the draw center.
                if (scale > 1.0F) {
                    float degrees = -(scale - 1.0F) * 180.0F;
                    long pivot = scope.drawScope.getCenter();
                    DrawingContext context = scope.drawScope.drawContext;
                    long size = context.getSize();
                    // The canvas is saved before rotating and restored in the finally block, so a
                    // drawContent that throws still leaves the canvas unrotated.
                    context.getCanvas().save();

                    try {
                        ((DrawTransformer)context.transform).rotate(pivot, degrees);
                        scope.drawContent();
                    } finally {
                        DrawContextHelper.restore(context, size);
                    }
                } else {
                    // At scale 1 or below the content is drawn with no save, rotation or restore.
                    scope.drawContent();
                }

                return Unit.INSTANCE;
            }
            case 8:
                return RNHostView.p((HostViewHolder)this.target, (Context)argument);
            case 9: {
                ReactApplication holder = (ReactApplication)this.target;
                // No argument can have the expected type, so this case always throws.
                if (argument == null) {
                    holder.getReactHost();
                    throw null;
                }
                throw new ClassCastException();
            }
            case 10: {
                ReactHostImpl host = (ReactHostImpl)this.target;
                ReactTask task = (ReactTask)argument;
                AtomicInteger counter = ReactHostImpl.y;
                // A faulted task is handed to the host executor as a TaskRunnable, and the resume
                // and listener steps below are skipped.
                if (task.isFaulted()) {
                    host.e.execute(new TaskRunnable(host, task, 24));
                    unit = Unit.INSTANCE;
                } else {
                    Object result = task.getResult();
                    if (result != null) {
                        InstanceCreationResult created = (InstanceCreationResult)result;
                        ReactContext context = created.reactContext;
                        boolean isNewInstance = created.isNewInstance;
                        LifecycleStateTracker lifecycle = host.o;
                        LifecycleState current = (LifecycleState)lifecycle.state;
                        HostLogger logger = (HostLogger)lifecycle.logger;
                        LifecycleState resumed = LifecycleState.RESUMED;
                        // For a new instance not yet resumed, the context is resumed and the
                        // tracked state moves to RESUMED; otherwise onHostResume runs only when
                        // already resumed, and the state is left as is.
                        if (isNewInstance && current != resumed) {
                            Activity activity = host.b();
                            if ((LifecycleState)lifecycle.state != resumed) {
                                logger.log("ReactContext.onHostResume()", null);
                                context.onHostResume(activity);
                                lifecycle.state = resumed;
                            }
                        } else {
                            Activity activity = host.b();
                            if ((LifecycleState)lifecycle.state == resumed) {
                                logger.log("ReactContext.onHostResume()", null);
                                context.onHostResume(activity);
                            }
                        }

                        host.n.log("getOrCreateReactInstanceTask()", "Executing ReactInstanceEventListeners");
                        // Each registered listener is told of the context after the resume step,
                        // every time the task yields a result.
                        for (ReactInstanceEventListener listener : host.r) {
                            listener.onReactContextInitialized(context);
                        }
                        unit = Unit.INSTANCE;
                    } else {
                        // A successful task with no result logs an error and returns null rather
                        // than Unit.
                        Logger.error("Required value was null.");
                    }
                }

                return unit;
            }
            case 11: {
                ReactHostInspectorTarget inspectorTarget = (ReactHostInspectorTarget)this.target;
                FrameTimingSequence sequence = (FrameTimingSequence)argument;
                AtomicInteger counter = ReactHostImpl.y;
                inspectorTarget.recordFrameTimings(sequence);
                return Unit.INSTANCE;
            }
            case 12:
                return ReaderEngineModule.hasIncomingReadAccess((ReaderEngineModule)this.target, (Uri)argument);
            case 13: {
                ValueSink sink = (ValueSink)this.target;
                sink.emit(argument);
                return Unit.INSTANCE;
            }
            case 14: {
                RecomposerCore recomposer = (RecomposerCore)this.target;
                Throwable cause = (Throwable)argument;
                // The failure passed in becomes the cancellation's cause, so whatever the
                // cancelled job reports carries the reason the effect job ended.
                CancellationException cancellation = new CancellationException("Recomposer effect job completed");
                cancellation.initCause(cause);
                // Holding stateLock keeps the phase change and the job or closeCause update
                // together for any code synchronized on the same lock.
                synchronized (recomposer.stateLock) {
                    Job job = recomposer.runnerJob;
                    // With a runner job, the phase becomes ShuttingDown, the job is cancelled, the
                    // pending continuation is dropped and a completion callback is registered;
                    // without one, the cancellation is stored as closeCause and the phase goes
                    // straight to ShutDown.
                    if (job != null) {
                        StateHolder stateFlow = recomposer.stateFlow;
                        RecomposerPhase phase = RecomposerPhase.ShuttingDown;
                        stateFlow.updateState(null, phase);
                        job.cancel(cancellation);
                        recomposer.workContinuation = null;
                        job.invokeOnCompletion(new PairLambda(recomposer, cause, 20));
                    } else {
                        recomposer.closeCause = cancellation;
                        StateHolder stateFlow = recomposer.stateFlow;
                        RecomposerPhase phase = RecomposerPhase.ShutDown;
                        stateFlow.updateState(null, phase);
                    }
                }

                return Unit.INSTANCE;
            }
            case 15:
                ((EventReceiver)this.target).receive((ReceivedEvent)argument);
                return Unit.INSTANCE;
            case 16: {
                ValueHolder holder = (ValueHolder)this.target;
                HeldValue value = (HeldValue)argument;
                holder.value = value;
                return Unit.INSTANCE;
            }
            case 17: {
                Predicate filter = ((FilterOwner)this.target).filter;
                // With no filter every argument is accepted; otherwise the filter's own answer is
                // returned.
                return filter == null ? true : filter.test(argument);
            }
            case 18: {
                ScrollModel scroll = (ScrollModel)this.target;
                float delta = (Float)argument;
                IntState valueState = scroll.valueState;
                // Value 10, delta 2.6, remainder 0 and max 100 give 12.6 within [0, 100], consumed
                // 2.6, a new value of 13 and a remainder of -0.4.
                float requested = valueState.getValue() + delta + scroll.accumulator;
                float clamped = RangesKt.coerceIn(requested, 0.0F, scroll.maxValueState.getValue());
                boolean withinBounds = requested == clamped;
                float consumed = clamped - valueState.getValue();
                int rounded = Math.round(consumed);
                valueState.setValue(valueState.getValue() + rounded);
                // Keep the fractional remainder for the next call.
                scroll.accumulator = consumed - (float)rounded;
                // Within bounds the whole delta is reported as used; past an edge only the clamped
                // amount is, so value 98, max 100 and delta 5 report 2.
                return !withinBounds ? consumed : delta;
            }
            case 19: {
                ScrollDeltaMapper mapper = (ScrollDeltaMapper)this.target;
                Result offset = (Result)argument;
                // The mapper's stored axis and direction shape the delta, and the mapped long is
                // wrapped in a new Result.
                long mapped = mapper.mapDelta(mapper.axis, offset.value, mapper.direction);
                return new Result(mapped);
            }
            case 20: {
                DrawNode node = (DrawNode)this.target;
                DrawingScope scope = (DrawingScope)argument;
                return DrawNode.handle(node, scope);
            }
            case 21: {
                InputChangeFilter filter = (InputChangeFilter)this.target;
                InputChange change = (InputChange)argument;
                // The change is consumed only when the filter accepts its position; otherwise it
                // is left untouched.
                if (filter.accepts(change.position)) {
                    change.consume();
                }

                return Unit.INSTANCE;
            }
            case 22: {
                SemanticsSource source = (SemanticsSource)this.target;
                SemanticsScope scope = (SemanticsScope)argument;
                SemanticsHelpers.applyTo(scope, source.config);
                return Unit.INSTANCE;
            }
            case 23: {
                Function0 supplier = (Function0)this.target;
                List values = (List)argument;
                // The supplier is called on every invocation and its Float appended, so the list
                // grows by one each time.
                values.add((Float)supplier.invoke());
                return true;
            }
            case 24: {
                ShadowLayerModifier shadow = (ShadowLayerModifier)this.target;
                LayerScope scope = (LayerScope)argument;
                float elevation = shadow.elevation;
                // Elevation is scaled by the density, so elevation 4 at density 2.5 sets a shadow
                // elevation of 10.
                scope.setShadowElevation(scope.density.getDensity() * elevation);
                scope.setShape(shadow.shape);
                scope.setClip(shadow.clip);
                scope.setAmbientShadowColor(shadow.ambientColor);
                scope.setSpotShadowColor(shadow.spotColor);
                return Unit.INSTANCE;
            }
            case 25: {
                ShapeProps props = (ShapeProps)this.target;
                DrawCacheScope scope = (DrawCacheScope)argument;
                float cornerRounding = props.getCornerRounding();
                float smoothing = props.getSmoothing();
                float innerRadius = props.getInnerRadius();
                float radius = props.getRadius();
                CornerRadii cornerRadii = props.getCornerRadii();
                ShapeType type = props.getType();
                int verticesCount = props.getVerticesCount();
                // All shape properties are copied into one ShapeRecord, and the outline is built
                // from the scope size before onDraw so the draw callback captures that outline.
                ShapeRecord record = new ShapeRecord(cornerRounding, smoothing, verticesCount, innerRadius, radius, cornerRadii, type);
                ShapeOutline outline = MathUtils.buildOutline(record, scope.params.getSize(), scope);
                PairLambda drawLambda = new PairLambda(outline, props, 27);
                DrawCallback callback = new DrawCallback(drawLambda, 0);
                return scope.onDraw(callback);
            }
            case 26: {
                Adapter adapter = (Adapter)this.target;
                return Float.valueOf((float)adapter.current().getHeight());
            }
            case 27: {
                SimpleLayerModifier layer = (SimpleLayerModifier)this.target;
                LayerScope scope = (LayerScope)argument;
                scope.setScaleX(layer.scaleX);
                scope.setScaleY(layer.scaleY);
                scope.setAlpha(layer.alpha);
                // Translation, X and Y rotation, render effect and compositing strategy are reset
                // to fixed values on every call; the other properties come from the modifier.
                scope.setTranslationX(0.0F);
                scope.setTranslationY(0.0F);
                scope.setShadowElevation(layer.shadowElevation);
                scope.setRotationX(0.0F);
                scope.setRotationY(0.0F);
                scope.setRotationZ(layer.rotationZ);
                scope.setCameraDistance(layer.cameraDistance);
                scope.setTransformOrigin(layer.transformOrigin);
                scope.setShape(layer.shape);
                scope.setClip(layer.clip);
                scope.setRenderEffect(null);
                scope.setAmbientShadowColor(layer.ambientShadowColor);
                scope.setSpotShadowColor(layer.spotShadowColor);
                scope.setCompositingStrategy(0);
                int blendMode = layer.blendMode;
                // Blend mode and color filter are written directly, each setting its own dirty bit
                // only when the value changes, so an unchanged value does not mark the layer
                // dirty.
                if (scope.blendMode != blendMode) {
                    scope.dirtyFlags |= 0x80000;
                    scope.blendMode = blendMode;
                }

                ColorFilterSpec colorFilter = layer.colorFilter;
                if (!Intrinsics.areEqual(scope.colorFilter, colorFilter)) {
                    scope.dirtyFlags |= 0x100000;
                    scope.colorFilter = colorFilter;
                }

                return Unit.INSTANCE;
            }
            case 28: {
                SnapshotWatchManager manager = (SnapshotWatchManager)this.target;
                Subscription subscription = manager.subscription;
                if (!Intrinsics.areEqual(manager.subscription, subscription)) {
                    StateChecks.fail("Requested a SingleSubscriptionSnapshotFlowManager to manage multiple subscriptions");
                }

                // The first watched object sits in workingSoleWatchedObject; a second moves both
                // into a new WatchSet and clears that slot, and later objects join the set,
                // keeping the slot null whenever the set exists.
                WatchSet watchSet = manager.workingWatchSet;
                Object soleWatched = manager.workingSoleWatchedObject;
                if (watchSet == null) {
                    if (soleWatched == null) {
                        manager.workingSoleWatchedObject = argument;
                    } else {
                        WatchSet emptySet = WatchSets.EMPTY;
                        WatchSet newSet = new WatchSet();
                        newSet.add(soleWatched);
                        newSet.add(argument);
                        manager.workingWatchSet = newSet;
                        manager.workingSoleWatchedObject = null;
                    }
                } else {
                    if (soleWatched != null) {
                        StateChecks.fail("workingSoleWatchedObject must be null when workingWatchSet is non-null");
                    }

                    watchSet.add(argument);
                }

                return Unit.INSTANCE;
            }
            // Every caseId without its own branch lands here, including 29 from the size
            // constructor.
            default: {
                MeasuredSize size = (MeasuredSize)this.target;
                Source packedSize = (Source)argument;
                // The packed long keeps width in the high 32 bits and height in the low 32, so
                // (200L << 32) | 100 yields width 200 and height 100.
                int width = (int)(packedSize.packed >> 32);
                IntState widthState = size.widthState;
                widthState.setValue(width);
                int height = (int)(packedSize.packed & 4294967295L);
                IntState heightState = size.heightState;
                heightState.setValue(height);
                return Unit.INSTANCE;
            }
        }
    }
}
