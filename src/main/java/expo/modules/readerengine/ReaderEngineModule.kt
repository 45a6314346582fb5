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
import okhttp3.Call
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class ReaderEngineModule : Module() {
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  internal val authorization = AuthorizationCallback()
  internal val requests = RequestCancellationRegistry()
  /**
   * Each claim opens the "incoming-pdf-deliveries" preferences through the context getter. A claim
   * counts only if the app can still read the URI.
   */
  private val incoming = IncomingPdfIntent.Inbox { uri: Uri, claimFlag: Boolean ->
    IncomingPdfIntent.ConsumedDeliveries(
      context.getSharedPreferences("incoming-pdf-deliveries", Context.MODE_PRIVATE)
    ).claim(uri, claimFlag) { candidate: Uri -> IncomingPdfIntent.hasReadAccess(context, candidate) }
  }
  /**
   * With retries off, a failed connection attempt is not silently replayed, which could send a
   * POST twice. The 120-second call timeout bounds the whole exchange, including the body read.
   */
  internal val http: OkHttpClient = OkHttpClient.Builder()
    .retryOnConnectionFailure(false)
    .connectTimeout(20, TimeUnit.SECONDS)
    .callTimeout(120, TimeUnit.SECONDS)
    .build()

  // Last foreground state reported by the activity lifecycle; unknown until
  // the first report arrives.
  @Volatile internal var readerForeground = false
  /**
   * Both flags are written with readerForeground first, so once readerForegroundKnown reads true,
   * readerForeground holds at least the first lifecycle report.
   */
  @Volatile internal var readerForegroundKnown = false

  // Starts the playback service if needed and waits up to ten seconds for it
  // to register its instance.
  internal suspend fun engine(): ReaderPlaybackService? {
    // Fast path: an existing service is returned without another startService.
    ReaderPlaybackService.instance?.let { return it }
    context.startService(Intent(context, ReaderPlaybackService::class.java))
    // Polls every 50 ms for up to 10,000 ms, about 200 checks. On timeout it returns null, and
    // callers using engine()?. then resolve null instead of rejecting.
    return withTimeoutOrNull(10_000L) {
      var service = ReaderPlaybackService.instance
      while (service == null) {
        delay(50)
        service = ReaderPlaybackService.instance
      }
      service
    }
  }

  /**
   * requireNotNull throws IllegalArgumentException when the React context is gone. Inside
   * resolve() that becomes a rejection.
   */
  internal val context: Context
    get() = requireNotNull(appContext.reactContext)

  // Runs the block on the module scope and settles the promise with its
  // result or its failure.
  private fun resolve(promise: Promise, block: suspend () -> Any?) {
    // The block starts on the main dispatcher. Because Throwable is caught, a cancellation from
    // OnDestroy while the block is suspended also rejects the promise.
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

    AsyncFunction("recordReaderLoad") { source: String, durationMs: Double ->
      Log.d("ReaderEngine", "Reader load: $source ($durationMs ms)")
    }

    // Every name passed to sendEvent must be listed here.
    Events("onDocumentProgress", "onIncomingPdf", "onPaperPreparationControl", "onPlaybackState")

    OnStartObserving("onPlaybackState") {
      // Observers are keyed by module instance, so each module holds one observer and removes only
      // its own.
      ReaderPlaybackService.playbackStateObservers[this@ReaderEngineModule] = { state ->
        sendEvent("onPlaybackState", state)
      }
      // Uses instance?. and not engine(), so starting to observe never starts the service.
      ReaderPlaybackService.instance?.playbackObserverAdded()
    }

    OnStopObserving("onPlaybackState") {
      ReaderPlaybackService.playbackStateObservers.remove(this@ReaderEngineModule)
    }

    OnCreate {
      val reactContext = appContext.reactContext
      if (reactContext != null) {
        // The captured reactContext is used rather than the getter, so this cannot throw. The
        // cleanup runs off the main thread.
        scope.launch(Dispatchers.IO) {
          IncomingPdfIntent.cleanup(reactContext)
        }
      }
      // Removed again in OnDestroy. Without that removal, control events would go to a destroyed
      // module.
      PaperPreparationCoordinator.controls[this@ReaderEngineModule] = { control ->
        sendEvent("onPaperPreparationControl", control)
      }
    }

    OnActivityEntersForeground {
      readerForeground = true
      readerForegroundKnown = true
      // Lifecycle callbacks only notify a service that already exists. They never start one.
      ReaderPlaybackService.instance?.uiReturned()
    }
    OnActivityEntersBackground {
      readerForeground = false
      readerForegroundKnown = true
      ReaderPlaybackService.instance?.cancelVoicePreview()
    }

    AsyncFunction("pendingImportSources") { promise: Promise ->
      resolve(promise) { engine()?.pendingImportSources() }
    }

    AsyncFunction("acknowledgeImportSource") { sourceId: String, documentId: String, promise: Promise ->
      resolve(promise) { engine()?.acknowledgeImportSource(sourceId, documentId) }
    }

    AsyncFunction("retainImportSource") { sourceId: String, documentId: String, label: String, promise: Promise ->
      resolve(promise) { engine()?.retainImportSource(sourceId, documentId, label) }
    }

    AsyncFunction("matchingImportSource") { uri: String, name: String, promise: Promise ->
      resolve(promise) { engine()?.matchingImportSource(uri, name) }
    }

    // Has its own launch rather than resolve() so that failures carry ERR_EXTRACT. Progress is
    // forwarded as events while extraction runs.
    AsyncFunction("extract") { uri: String, documentId: String, title: String, options: String, promise: Promise ->
      scope.launch {
        try {
          val document = engine()?.extract(uri, documentId, title, options) { progress ->
            sendEvent("onDocumentProgress", progress)
          }
          promise.resolve(document)
        } catch (error: Throwable) {
          promise.reject("ERR_EXTRACT", error.message, error)
        }
      }
    }

    AsyncFunction("compareParsers") { uri: String, promise: Promise ->
      resolve(promise) { engine()?.compareParsers(uri) }
    }

    AsyncFunction("beginPaperPreparation") { documentId: String, preparationId: String, voiceId: String, options: String, promise: Promise ->
      resolve(promise) { engine()?.beginPaperPreparation(documentId, preparationId, voiceId, options) }
    }

    // The coordinator calls here and at 158, 166 and 182 do not go through engine(), so they never
    // start or wait for the service.
    AsyncFunction("bindPaperPreparationExecutor") { documentId: String, preparationId: String, executorId: String, token: String ->
      PaperPreparationCoordinator.bindExecutor(documentId, preparationId, executorId, token)
    }

    AsyncFunction("paperPreparationRemainingMs") { documentId: String, preparationId: String, executorId: String ->
      PaperPreparationCoordinator.remainingMs(documentId, preparationId, executorId)
    }

    AsyncFunction("yieldPaperPreparation") { documentId: String, preparationId: String, executorId: String, promise: Promise ->
      resolve(promise) { engine()?.yieldPaperPreparation(documentId, preparationId, executorId) }
    }

    AsyncFunction("updatePaperPreparation") { documentId: String, preparationId: String, executorId: String, completed: Int, total: Int ->
      PaperPreparationCoordinator.update(documentId, preparationId, executorId, completed, total)
    }

    AsyncFunction("finishPaperPreparation") { documentId: String, preparationId: String, executorId: String, result: String, promise: Promise ->
      resolve(promise) { engine()?.finishPaperPreparation(documentId, preparationId, executorId, result) }
    }

    AsyncFunction("beginPageInputJob") { documentId: String, uri: String, promise: Promise ->
      resolve(promise) { engine()?.beginPageInputJob(documentId, uri) }
    }

    AsyncFunction("renderJobPageInput") { jobId: String, page: Int, promise: Promise ->
      resolve(promise) { engine()?.renderJobPageInput(jobId, page) }
    }

    AsyncFunction("endPageInputJob") { jobId: String, promise: Promise ->
      resolve(promise) { PaperPreparationCoordinator.endPageInputJob(jobId) }
    }

    AsyncFunction("renderPageInput") { uri: String, page: Int, promise: Promise ->
      resolve(promise) { engine()?.renderPageInput(uri, page) }
    }

    AsyncFunction("renderPage") { uri: String, page: Int, promise: Promise ->
      resolve(promise) { engine()?.renderPage(uri, page) }
    }

    AsyncFunction("installPlan") { plan: String, promise: Promise ->
      resolve(promise) { engine()?.installPlan(plan) }
    }

    AsyncFunction("pdfParserVersion") {
      PdfParser.VERSION
    }

    // The service takes the plan first. The JS argument order is documentId, expectedRevision,
    // plan.
    AsyncFunction("replacePlan") { documentId: String, expectedRevision: String, plan: String, promise: Promise ->
      resolve(promise) { engine()?.replacePlan(plan, documentId, expectedRevision) }
    }

    AsyncFunction("configure") { settings: String, promise: Promise ->
      resolve(promise) { engine()?.configure(settings) }
    }

    AsyncFunction("play") { promise: Promise ->
      resolve(promise) { engine()?.play() }
    }

    AsyncFunction("pause") { promise: Promise ->
      resolve(promise) { engine()?.pause() }
    }

    AsyncFunction("seekToUnit") { documentId: String, unit: Int, promise: Promise ->
      resolve(promise) { engine()?.seekToUnit(documentId, unit) }
    }

    AsyncFunction("seekToSpeechToken") { documentId: String, unit: Int, token: String, promise: Promise ->
      resolve(promise) { engine()?.seekToSpeechToken(documentId, unit, token) }
    }

    AsyncFunction("navigate") { offset: Int, resume: Boolean, promise: Promise ->
      resolve(promise) { engine()?.navigate(offset, resume) }
    }

    AsyncFunction("getState") { promise: Promise ->
      resolve(promise) { engine()?.getState() }
    }

    AsyncFunction("listVoices") { promise: Promise ->
      resolve(promise) { engine()?.listVoices() }
    }

    AsyncFunction("openSpeechSettings") { promise: Promise ->
      resolve(promise) {
        // FLAG_ACTIVITY_NEW_TASK is required when the fallback application context starts the
        // activity.
        val intent = Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        (appContext.currentActivity ?: context).startActivity(intent)
        // An explicit null makes the promise resolve with no value.
        null
      }
    }

    AsyncFunction("previewVoice") { promise: Promise ->
      resolve(promise) { engine()?.previewVoice() }
    }

    AsyncFunction("cancelVoicePreview") { promise: Promise ->
      resolve(promise) { engine()?.cancelVoicePreview() }
    }

    AsyncFunction("forgetDocument") { documentId: String, uri: String, promise: Promise ->
      resolve(promise) { engine()?.forgetDocument(documentId, uri) }
    }

    // A missing checkpoint returns the string "null", not a null value, so a JSON parse on the JS
    // side yields null. Reads preferences directly without the service.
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
      Log.d("ReaderImport", "Received intent: ${intent.action}, ${mime}, data=$hasData")
      // The event carries no payload. JS must call takeIncoming, and only accepted deliveries
      // trigger it.
      if (accepted) {
        sendEvent("onIncomingPdf", emptyMap<String, Any>())
      }
    }

    AsyncFunction("takeIncoming") {
      // A null activity intent is passed through as it is. take decides what that means.
      val delivery = synchronized(incoming) { incoming.take(appContext.currentActivity?.intent) }
      Log.d("ReaderImport", "Consumed incoming delivery: ${delivery?.let { it::class.simpleName } ?: "none"}")
      delivery?.toJson()
    }

    AsyncFunction("setSleepTimer") { minutes: Int, promise: Promise ->
      resolve(promise) { engine()?.setSleepTimer(minutes) }
    }

    AsyncFunction("setSleepTimerEndOfSection") { documentId: String, promise: Promise ->
      resolve(promise) { engine()?.setSleepTimerEndOfSection(documentId) }
    }

    AsyncFunction("prepareNeural") { promise: Promise ->
      resolve(promise) { engine()?.prepareNeural() }
    }

    AsyncFunction("warmVoiceForPreparation") { voiceId: String, promise: Promise ->
      resolve(promise) { engine()?.warmVoiceForPreparation(voiceId) }
    }

    AsyncFunction("cancelPreparationWarm") { voiceId: String, promise: Promise ->
      resolve(promise) { engine()?.cancelPreparationWarm(voiceId) }
    }

    AsyncFunction("prefetchPocket") { documentId: String, promise: Promise ->
      resolve(promise) { engine()?.prefetchPocket(documentId) }
    }

    AsyncFunction("removeUnusedVoices") { promise: Promise ->
      resolve(promise) { engine()?.removeUnusedVoices() }
    }

    AsyncFunction("pocketReadyDocuments") { promise: Promise ->
      resolve(promise) { engine()?.pocketReadyDocuments() }
    }

    AsyncFunction("warmLiveVoice") { promise: Promise ->
      resolve(promise) { engine()?.warmLiveVoice() }
    }

    AsyncFunction("validateLadderVoices") { promise: Promise ->
      resolve(promise) { engine()?.validateLadderVoices() }
    }

    AsyncFunction("cancelNeuralPreparation") { promise: Promise ->
      resolve(promise) { engine()?.cancelNeuralPreparation() }
    }

    AsyncFunction("neuralStatus") { promise: Promise ->
      resolve(promise) { engine()?.neuralStatus() }
    }

    AsyncFunction("neuralDownloadStatus") { voiceId: String, promise: Promise ->
      resolve(promise) { engine()?.neuralDownloadStatus(voiceId) }
    }

    AsyncFunction("cancelNeuralDownload") { voiceId: String, promise: Promise ->
      resolve(promise) { engine()?.cancelNeuralDownload(voiceId) }
    }

    AsyncFunction("downloadNeural") { voiceId: String, allowMetered: Boolean, promise: Promise ->
      resolve(promise) { engine()?.downloadNeural(voiceId, allowMetered) }
    }

    AsyncFunction("benchmarkNeural") { promise: Promise ->
      resolve(promise) { engine()?.benchmarkNeural() }
    }

    AsyncFunction("compareNeuralKernel") { promise: Promise ->
      resolve(promise) { engine()?.compareNeuralKernel() }
    }

    AsyncFunction("profileNeural") { promise: Promise ->
      resolve(promise) { engine()?.profileNeural() }
    }

    AsyncFunction("resetNeuralTuning") { promise: Promise ->
      resolve(promise) { engine()?.resetNeuralTuning() }
    }

    AsyncFunction("clearGeneratedAudio") { promise: Promise ->
      resolve(promise) { engine()?.clearGeneratedAudio() }
    }

    AsyncFunction("removeNeural") { promise: Promise ->
      resolve(promise) { engine()?.removeNeural() }
    }

    AsyncFunction("exportPaperPreparation") { documentId: String, promise: Promise ->
      resolve(promise) { engine()?.exportPaperPreparation(documentId) }
    }

    AsyncFunction("exportLibrary") { destination: String, promise: Promise ->
      resolve(promise) { engine()?.exportLibrary(destination) }
    }

    // The service takes sources before destination, the reverse of the JS argument order.
    AsyncFunction("exportLibraryWithSources") { destination: String, sources: String, promise: Promise ->
      resolve(promise) { engine()?.exportLibraryWithSources(sources, destination) }
    }

    AsyncFunction("importLibrary") { source: String, promise: Promise ->
      resolve(promise) { engine()?.importLibrary(source) }
    }

    AsyncFunction("importLibraryToFile") { source: String, promise: Promise ->
      resolve(promise) { engine()?.importLibraryToFile(source) }
    }

    AsyncFunction("restoreLibraryCheckpoints") { source: String, checkpoints: String, promise: Promise ->
      resolve(promise) { engine()?.restoreLibraryCheckpoints(source, checkpoints) }
    }

    AsyncFunction("diagnostics") { promise: Promise ->
      resolve(promise) { engine()?.diagnostics() }
    }

    AsyncFunction("cancelAuthorization") {
      authorization.cancel()
    }

    AsyncFunction("authorize") { url: String, callbackScheme: String, ephemeral: Boolean, promise: Promise ->
      scope.launch {
        try {
          promise.resolve(authorization.authorize(appContext.currentActivity, url, ephemeral, callbackScheme))
        } catch (error: Throwable) {
          promise.reject("ERR_AUTHORIZATION", error.message, error)
        }
      }
    }

    AsyncFunction("cancelRequest") { requestId: String ->
      requests.cancel(requestId)
    }

    AsyncFunction("request") { url: String, method: String, headers: String, body: String, requestId: String, promise: Promise ->
      val attempt = requests.reserve(requestId)
      val startedAt = SystemClock.elapsedRealtime()
      val diagnostics = ReaderHttpDiagnostics(
        { SystemClock.elapsedRealtime() },
        { message: String -> Log.d("ReaderHttp", message) },
        if (readerForegroundKnown) readerForeground else null,
      )
      val streamProgress = ResponsesBodyCollector.Progress({ SystemClock.elapsedRealtime() }, startedAt)
      // State shared with the request coroutine so a failure can report how far it got.
      var phase = NetworkRequestFailure.Phase.SETUP
      var responded = false
      var call: Call? = null
      var failure: Throwable? = null
      scope.launch {
        try {
          val result = withContext(Dispatchers.IO) {
            val pending = http.newCall(diagnostics.buildRequest(url, method, headers, body))
            call = pending
            // Attaching the call lets cancelRequest abort the blocking execute() from another
            // thread.
            attempt.attach(pending)
            // use closes the response body after collection, whether collect returns or throws.
            pending.execute().use { response ->
              responded = true
              ResponsesBodyCollector.collect(response, streamProgress)
            }
          }
          promise.resolve(result)
        } catch (error: Throwable) {
          failure = error
          // On any failure, the call is cancelled if one was created.
          call?.cancel()
          promise.reject("ERR_REQUEST", error.message, error)
        } finally {
          // Runs on both success and failure, so every request is reported exactly once. The
          // release comes after the report, so the id stays reserved until then.
          diagnostics.report(phase, responded, failure, SystemClock.elapsedRealtime() - startedAt)
          attempt.release()
        }
      }
    }

    AsyncFunction("validateIdentity") { provider: String, token: String, nonce: String, promise: Promise ->
      scope.launch {
        try {
          promise.resolve(engine()?.validateIdentity(provider, token, nonce))
        } catch (error: Throwable) {
          promise.reject("ERR_IDENTITY", error.message, error)
        }
      }
    }

    OnDestroy {
      // Callbacks are removed before the scope is cancelled, so no event is sent from a module
      // being torn down.
      PaperPreparationCoordinator.controls.remove(this@ReaderEngineModule)
      ReaderPlaybackService.playbackStateObservers.remove(this@ReaderEngineModule)
      authorization.cancel()
      requests.close()
      // Cancels every pending resolve() coroutine. Those suspended at the time reject through
      // their catch.
      scope.cancel()
      // The module scope is gone, so the final cleanup runs on a fresh one.
      CoroutineScope(Dispatchers.IO).launch {
        PaperPreparationCoordinator.flush()
      }
    }
  }
}
