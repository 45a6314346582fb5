/*
 * Exposes the ReaderEngine native module to JavaScript: definition() maps named async functions
 * and lifecycle hooks onto helper calls, and most of those calls run through resolve() on a
 * main-thread scope backed by a SupervisorJob, so one failed call rejects only its own promise.
 * Calls that need the playback service reach it through engine(), which starts the service and
 * polls for its instance. On creation or on observation start, the module adds itself to shared
 * listener maps, and OnDestroy removes it from both. Foreground flags set by the activity hooks go
 * into each HTTP request's diagnostics, and incoming intents are accepted under a lock on the
 * inbox.
 */
package expo.modules.readerengine

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class ReaderEngineModule : Module() {
  /**
   * Delegates to IncomingPdfIntent.hasReadAccess with this module's context, so it throws from
   * requireNotNull when the module no longer has a React context.
   */
  companion object {
    /** Whether the app can still read [uri], the check a claimed delivery passes. */
    @JvmStatic
    fun hasIncomingReadAccess(module: ReaderEngineModule, uri: Uri): Any? = IncomingPdfIntent.hasReadAccess(module.context, uri)
  }

  /**
   * SupervisorJob keeps a failing child from cancelling its siblings or the scope.
   * Dispatchers.Main means every block starts on the main thread, so slow work has to switch
   * dispatchers itself. OnDestroy cancels this scope.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Cancelled both by the cancelAuthorization function and by OnDestroy.
   */
  internal val authorization = AuthorizationCallback()
  /**
   * Each request reserves an entry by its id, cancelRequest cancels by that id, and OnDestroy
   * closes the whole registry.
   */
  internal val requests = RequestCancellationRegistry()
  /**
   * The lambda runs only when the inbox calls it, so context is read at claim time rather than at
   * construction. Each call opens the private "incoming-pdf-deliveries" preferences, wraps them in
   * a new ConsumedDeliveries, and passes hasReadAccess as the check for the candidate URI.
   */
  internal val incoming = IncomingPdfIntent.Inbox { uri: Uri, claimFlag: Boolean ->
    IncomingPdfIntent.ConsumedDeliveries(
      context.getSharedPreferences("incoming-pdf-deliveries", Context.MODE_PRIVATE)
    ).claim(uri, claimFlag) { candidate: Uri -> IncomingPdfIntent.hasReadAccess(context, candidate) }
  }
  /**
   * No automatic retry after a connection failure. Connecting may take up to 20 s, and the whole
   * call, including reading the response body, is capped at 120 s.
   */
  internal val http: OkHttpClient = OkHttpClient.Builder()
    .retryOnConnectionFailure(false)
    .connectTimeout(20, TimeUnit.SECONDS)
    .callTimeout(120, TimeUnit.SECONDS)
    .build()

  // Last foreground state reported by the activity lifecycle; unknown until
  // the first report arrives.
  @Volatile internal var readerForeground = false
  @Volatile internal var readerForegroundKnown = false

  // Starts the playback service if needed and waits up to ten seconds for it
  // to register its instance.
  internal suspend fun engine(): ReaderPlaybackService {
    // Fast path: when an instance is already registered, it is returned without a start request.
    ReaderPlaybackService.instance?.let { return it }
    // Only reached while no instance is registered. The loop below waits for
    // ReaderPlaybackService.instance to become non-null after this request.
    context.startService(Intent(context, ReaderPlaybackService::class.java))
    // Polls every 50 ms for up to 10,000 ms, about 200 checks. On timeout it throws, so the call
    // rejects.
    return withTimeoutOrNull(10_000L) {
      var service = ReaderPlaybackService.instance
      while (service == null) {
        // delay is the suspension point where withTimeoutOrNull can cancel the loop. The timeout
        // then yields null, and the elvis turns that into an IllegalStateException.
        delay(50)
        service = ReaderPlaybackService.instance
      }
      service
    } ?: error("The reading engine did not start.")
  }

  /**
   * requireNotNull throws IllegalArgumentException when the React context is null. Inside
   * resolve() that becomes a rejection with code ERR_READER_ENGINE.
   */
  internal val context: Context
    get() = requireNotNull(appContext.reactContext)

  // Runs the block on the module scope and settles the promise with its
  // result or its failure.
  private fun resolve(promise: Promise, block: suspend () -> Any?) {
    scope.launch {
      try {
        promise.resolve(block())
      } catch (error: Throwable) {
        promise.reject("ERR_READER_ENGINE", error.message, error)
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("ReaderEngine")

    // Runs directly in the Expo call without resolve(). The arguments are passed positionally in
    // an untyped array, so swapping their order changes what the receiver gets. The same holds for
    // the other array-based calls below.
    AsyncFunction("recordReaderLoad") { source: String, durationMs: Double ->
      RecordReaderLoad().invoke(arrayOf(source, durationMs))
    }

    // Events must be declared here before sendEvent can emit them. This class itself emits only
    // onIncomingPdf.
    Events("onDocumentProgress", "onIncomingPdf", "onPaperPreparationControl", "onPlaybackState")

    // The map is keyed by the module instance, so starting observation twice replaces the listener
    // rather than adding a second one. A running service is told about the new observer; if no
    // service exists, none is started.
    OnStartObserving("onPlaybackState") {
      ReaderPlaybackService.playbackStateObservers[this@ReaderEngineModule] = PlaybackStateListener(this@ReaderEngineModule)
      ReaderPlaybackService.instance?.playbackObserverAdded()
    }

    // OnDestroy removes the same entry again, covering a module torn down without a stop.
    OnStopObserving("onPlaybackState") {
      ReaderPlaybackService.playbackStateObservers.remove(this@ReaderEngineModule)
    }

    // The cleanup is fire-and-forget on IO and is skipped entirely when there is no React context.
    OnCreate {
      val reactContext = appContext.reactContext
      if (reactContext != null) {
        scope.launch(Dispatchers.IO) {
          IncomingPdfIntent.cleanup(reactContext)
        }
      }
      // The controls entry is registered before the early return below, so it exists even without
      // a React context. Only the export pruning is skipped in that case.
      PaperPreparationCoordinator.controls[this@ReaderEngineModule] = PreparationControlListener(this@ReaderEngineModule)
      pruneExportsOnStartup(reactContext ?: return@OnCreate)
    }

    // Both hooks act on the service only if it already exists; neither starts it.
    OnActivityEntersForeground {
      readerForeground = true
      readerForegroundKnown = true
      ReaderPlaybackService.instance?.uiReturned()
    }
    // Leaving the foreground also stops any voice preview that is playing.
    OnActivityEntersBackground {
      readerForeground = false
      readerForegroundKnown = true
      ReaderPlaybackService.instance?.cancelVoicePreview()
    }

    AsyncFunction("pendingImportSources") { promise: Promise ->
      resolve(promise) { pendingImportList() }
    }

    AsyncFunction("acknowledgeImportSource") { id: String, sourceUri: String, promise: Promise ->
      resolve(promise) { acknowledgeImportInBackground(this@ReaderEngineModule, id, sourceUri) }
    }

    AsyncFunction("retainImportSource") { uri: String, title: String, id: String, promise: Promise ->
      resolve(promise) { retainImportInBackground(this@ReaderEngineModule, uri, title, id) }
    }

    AsyncFunction("matchingImportSource") { uri: String, candidates: String, promise: Promise ->
      resolve(promise) { findPdfImportIdentity(uri, candidates) }
    }

    // Progress is forwarded as events while extraction runs.
    AsyncFunction("extract") { uri: String, documentId: String, title: String, parser: String, promise: Promise ->
      scope.launch { extractPdf(promise, uri, title, parser, documentId) }
    }

    AsyncFunction("compareParsers") { uri: String, promise: Promise ->
      resolve(promise) { compareLocalParsers(uri) }
    }

    AsyncFunction("beginPaperPreparation") { documentId: String, preparationId: String, title: String, session: String, promise: Promise ->
      resolve(promise) { beginPaperPreparation(documentId, preparationId, title, session) }
    }

    // The coordinator calls here and in the paper-preparation functions below do not go through
    // engine(), so they never start or wait for the service.
    AsyncFunction("bindPaperPreparationExecutor") { documentId: String, preparationId: String, session: String, executor: String ->
      BindPreparationExecutor().invoke(arrayOf(documentId, preparationId, session, executor))
    }

    // Like bindPaperPreparationExecutor and updatePaperPreparation, this answers synchronously
    // from the call object without resolve().
    AsyncFunction("paperPreparationRemainingMs") { documentId: String, preparationId: String, session: String ->
      PreparationRemainingMs().invoke(arrayOf(documentId, preparationId, session))
    }

    // The session call objects take the module and are run with (), so their failures reject
    // through resolve() like any other block.
    AsyncFunction("yieldPaperPreparation") { documentId: String, preparationId: String, session: String, promise: Promise ->
      resolve(promise) { SessionYieldCall(this@ReaderEngineModule, documentId, preparationId, session)() }
    }

    AsyncFunction("updatePaperPreparation") { documentId: String, preparationId: String, phase: String, completed: Int, total: Int ->
      UpdatePreparationProgress().invoke(arrayOf(documentId, preparationId, phase, completed, total))
    }

    AsyncFunction("finishPaperPreparation") { documentId: String, preparationId: String, session: String, result: String, promise: Promise ->
      resolve(promise) { SessionFinishCall(this@ReaderEngineModule, documentId, preparationId, session, result)() }
    }

    AsyncFunction("beginPageInputJob") { jobId: String, uri: String, promise: Promise ->
      resolve(promise) { JobBeginCall(this@ReaderEngineModule, uri, jobId)() }
    }

    AsyncFunction("renderJobPageInput") { jobId: String, page: Int, promise: Promise ->
      resolve(promise) { PageRenderCall(this@ReaderEngineModule, jobId, page)() }
    }

    AsyncFunction("endPageInputJob") { jobId: String, promise: Promise ->
      resolve(promise) { JobEndCall(jobId)() }
    }

    AsyncFunction("renderPageInput") { uri: String, page: Int, promise: Promise ->
      resolve(promise) { RenderPageBlock(this@ReaderEngineModule, uri, page)() }
    }

    AsyncFunction("renderPage") { uri: String, page: Int, promise: Promise ->
      resolve(promise) { RenderPdfPageBlock(this@ReaderEngineModule, uri, page)() }
    }

    AsyncFunction("installPlan") { plan: String, promise: Promise ->
      resolve(promise) { PreparePlanAction(this@ReaderEngineModule, plan)() }
    }

    AsyncFunction("pdfParserVersion") {
      PdfParserVersion().invoke(emptyArray())
    }

    // The replacement is keyed by the expected revision; the checkpoint names the document it
    // replaces.
    AsyncFunction("replacePlan") { documentId: String, expectedRevision: String, plan: String, promise: Promise ->
      resolve(promise) {
        // JSONObject escapes the id, so the checkpoint text is valid JSON whatever characters
        // documentId contains.
        ReplacePlanAction(this@ReaderEngineModule, expectedRevision, plan, JSONObject().put("documentId", documentId).toString())()
      }
    }

    AsyncFunction("configure") { settings: String, promise: Promise ->
      resolve(promise) { ConfigureAction(this@ReaderEngineModule, settings)() }
    }

    AsyncFunction("play") { promise: Promise ->
      resolve(promise) { PlayAction(this@ReaderEngineModule)() }
    }

    AsyncFunction("pause") { promise: Promise ->
      resolve(promise) { PauseAction(this@ReaderEngineModule)() }
    }

    AsyncFunction("seekToUnit") { documentId: String, unit: Int, promise: Promise ->
      resolve(promise) { seekToUnit(this@ReaderEngineModule, documentId, unit) }
    }

    AsyncFunction("seekToSpeechToken") { documentId: String, unit: Int, token: String, promise: Promise ->
      resolve(promise) { seekToSpeechToken(this@ReaderEngineModule, documentId, unit, token) }
    }

    AsyncFunction("navigate") { direction: Int, paragraph: Boolean, promise: Promise ->
      resolve(promise) { navigatePlayback(this@ReaderEngineModule, direction, paragraph) }
    }

    AsyncFunction("getState") { promise: Promise ->
      resolve(promise) { readerStateText(this@ReaderEngineModule) }
    }

    AsyncFunction("listVoices") { promise: Promise ->
      resolve(promise) { loadVoices(this@ReaderEngineModule) }
    }

    AsyncFunction("openSpeechSettings") { promise: Promise ->
      resolve(promise) { openTtsSettings(this@ReaderEngineModule) }
    }

    AsyncFunction("previewVoice") { promise: Promise ->
      resolve(promise) { previewVoiceCheck(this@ReaderEngineModule) }
    }

    AsyncFunction("cancelVoicePreview") { promise: Promise ->
      resolve(promise) { cancelVoicePreview(this@ReaderEngineModule) }
    }

    AsyncFunction("forgetDocument") { documentId: String, uri: String, promise: Promise ->
      resolve(promise) { clearDocument(this@ReaderEngineModule, documentId, uri) }
    }

    // Reads the private "playback" preferences synchronously. When the document has no entry, it
    // returns the four-character string "null", which parses as JSON null, rather than a null
    // value.
    AsyncFunction("getCheckpoint") { documentId: String ->
      context.getSharedPreferences("playback", Context.MODE_PRIVATE).getString(documentId, "null")
    }

    OnNewIntent { intent ->
      // Replacing the activity intent and receiving the delivery happen under
      // the same lock that takeIncoming() uses.
      val accepted = synchronized(incoming) {
        appContext.currentActivity?.intent = intent
        incoming.receive(intent)
      }
      val mime = intent.type
      val hasData = intent.data != null
      // Logs only the action, the MIME type and whether data was present; the URI itself is never
      // logged.
      Log.d("ReaderImport", "Received intent: ${intent.action}, ${mime}, data=$hasData")
      if (accepted) {
        // The payload is an empty map; the event only signals that a delivery was accepted.
        sendEvent("onIncomingPdf", emptyMap<String, Any>())
      }
    }

    AsyncFunction("takeIncoming") { promise: Promise ->
      resolve(promise) { runIncomingBlock() }
    }

    AsyncFunction("setSleepTimer") { minutes: Int, promise: Promise ->
      resolve(promise) { sleepPlayback(minutes) }
    }

    AsyncFunction("setSleepTimerEndOfSection") { stopUnitId: String, promise: Promise ->
      resolve(promise) { sleepAtSectionEnd(stopUnitId) }
    }

    AsyncFunction("prepareNeural") { promise: Promise ->
      resolve(promise) { prepareNeuralForPlayback() }
    }

    AsyncFunction("warmVoiceForPreparation") { voiceId: String, promise: Promise ->
      resolve(promise) { warmVoice(voiceId) }
    }

    AsyncFunction("cancelPreparationWarm") { voiceId: String, promise: Promise ->
      resolve(promise) { cancelPreparationWarm(voiceId) }
    }

    AsyncFunction("prefetchPocket") { plan: String, promise: Promise ->
      resolve(promise) { prefetchPlan(plan) }
    }

    AsyncFunction("removeUnusedVoices") { promise: Promise ->
      resolve(promise) { removeUnusedVoicesJson() }
    }

    AsyncFunction("pocketReadyDocuments") { promise: Promise ->
      resolve(promise) { pocketReadyDocumentsText() }
    }

    AsyncFunction("warmLiveVoice") { promise: Promise ->
      resolve(promise) { warmLiveVoiceText() }
    }

    AsyncFunction("validateLadderVoices") { promise: Promise ->
      resolve(promise) { validateLadderVoicesText() }
    }

    AsyncFunction("cancelNeuralPreparation") { promise: Promise ->
      resolve(promise) { stopPreparation() }
    }

    AsyncFunction("neuralStatus") { promise: Promise ->
      resolve(promise) { neuralStatusText() }
    }

    AsyncFunction("neuralDownloadStatus") { voiceId: String, promise: Promise ->
      resolve(promise) { neuralDownloadStatus(voiceId) }
    }

    AsyncFunction("cancelNeuralDownload") { voiceId: String, promise: Promise ->
      resolve(promise) { neuralDownloadCancel(voiceId) }
    }

    // The flag is inverted. For example, allowMetered = false gives unmetered = true, and
    // allowMetered = true gives unmetered = false.
    AsyncFunction("downloadNeural") { voiceId: String, allowMetered: Boolean, promise: Promise ->
      resolve(promise) { neuralDownloadEnqueue(voiceId, unmetered = !allowMetered) }
    }

    AsyncFunction("benchmarkNeural") { promise: Promise ->
      resolve(promise) { offlineVoiceTest() }
    }

    AsyncFunction("compareNeuralKernel") { promise: Promise ->
      resolve(promise) {
        // engine() may start the service and wait up to ten seconds for it.
        val neural = engine().neural
        // The comparison runs on IO inside a lease labelled "Testing offline voice", which holds
        // the neural instance for the duration of the test.
        NeuralProcessingService.withLease(context, "Testing offline voice", neural) { withContext(Dispatchers.IO) { neural.compareKernelText() } }
      }
    }

    AsyncFunction("profileNeural") { promise: Promise ->
      resolve(promise) { testOfflineVoiceProfile() }
    }

    AsyncFunction("resetNeuralTuning") { promise: Promise ->
      resolve(promise) { resetTuningTest() }
    }

    AsyncFunction("clearGeneratedAudio") { promise: Promise ->
      resolve(promise) { clearGeneratedAudio() }
    }

    AsyncFunction("removeNeural") { promise: Promise ->
      resolve(promise) { removeNeuralVoice() }
    }

    AsyncFunction("exportPaperPreparation") { payload: String, promise: Promise ->
      resolve(promise) { exportDiagnostics(payload) }
    }

    AsyncFunction("exportLibrary") { snapshot: String, promise: Promise ->
      resolve(promise) { pauseAndExportSnapshot(snapshot) }
    }

    // The export takes sources before snapshot, the reverse of the JS argument order.
    AsyncFunction("exportLibraryWithSources") { snapshot: String, sources: String, promise: Promise ->
      resolve(promise) { pauseAndExportSources(sources, snapshot) }
    }

    AsyncFunction("importLibrary") { source: String, promise: Promise ->
      resolve(promise) { restoreUriOnIo(source) }
    }

    AsyncFunction("importLibraryToFile") { source: String, promise: Promise ->
      resolve(promise) { restoreToFileOnIo(source) }
    }

    // Applying checkpoints is moved to IO, so it does not block the main-thread scope.
    AsyncFunction("restoreLibraryCheckpoints") { checkpoints: String, ids: String, promise: Promise ->
      resolve(promise) { withContext(Dispatchers.IO) { applyCheckpoints(checkpoints, ids) } }
    }

    AsyncFunction("diagnostics") { promise: Promise ->
      resolve(promise) { engineDiagnostics() }
    }

    AsyncFunction("cancelAuthorization") {
      authorization.cancel()
    }

    // Launched directly rather than through resolve(), so chatGptAuth settles the promise itself.
    // Note that state is passed last, after the promise.
    AsyncFunction("authorize") { url: String, state: String, ephemeral: Boolean, promise: Promise ->
      scope.launch { chatGptAuth(url, ephemeral, promise, state) }
    }

    AsyncFunction("cancelRequest") { requestId: String ->
      requests.cancel(requestId)
    }

    // reserve runs synchronously in the call, before the coroutine is launched, so the attempt
    // exists by the time this function returns.
    AsyncFunction("request") { url: String, method: String, headers: String, body: String, requestId: String, promise: Promise ->
      val attempt = requests.reserve(requestId)
      // elapsedRealtime is monotonic and ignores wall-clock changes. The same startedAt goes to
      // both the stream progress and runRequest, so all timings share one origin.
      val startedAt = SystemClock.elapsedRealtime()
      val diagnostics = ReaderHttpDiagnostics(
        WallClockSupplier,
        ElapsedRealtimeSupplier,
        if (readerForegroundKnown) readerForeground else null,
      )
      val streamProgress = ResponsesBodyCollector.Progress(StreamProgressClock, startedAt)
      // State shared with the request so a failure can report how far it got.
      scope.launch {
        // Phase starts at SETUP, so a failure before any later phase reports setup. The other
        // holders start empty: ObjectRef at null and BooleanRef at false.
        runRequest(url, headers, method, body, attempt, Ref.ObjectRef(), Ref.ObjectRef<NetworkRequestFailure.Phase>().apply {
          element = NetworkRequestFailure.Phase.SETUP
        }, Ref.BooleanRef(), Ref.ObjectRef(), startedAt, streamProgress, diagnostics, promise)
      }
    }

    // Launched directly, so checkChatGptIdentity settles the promise itself. Token is passed
    // before clientId, the reverse of the JS argument order.
    AsyncFunction("validateIdentity") { clientId: String, token: String, nonce: String, promise: Promise ->
      scope.launch { checkChatGptIdentity(promise, token, clientId, nonce) }
    }

    OnDestroy {
      // Removing the module from both shared maps first means they no longer hold a reference to
      // it once its scope is gone.
      PaperPreparationCoordinator.controls.remove(this@ReaderEngineModule)
      ReaderPlaybackService.playbackStateObservers.remove(this@ReaderEngineModule)
      authorization.cancel()
      requests.close()
      // After cancel, any later launch on this scope never runs its block.
      scope.cancel()
      // The module scope is gone, so the final cleanup runs on a fresh one.
      CoroutineScope(Dispatchers.IO).launch {
        closeAiJobs()
      }
    }
  }
}
