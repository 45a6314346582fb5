/*
 * Keeps one open reading plan and a listening position, and turns the plan into sound along one of
 * two paths. Normally play starts a producer coroutine that repeatedly resolves the next span,
 * makes or finds its WAV file in the cache, and appends it to the ExoPlayer queue. When production
 * fails, pendingDirectFallback records where the queue ends, and enterPendingDirect hands over to
 * direct system speech, which advances one unit per onDone. The two paths share epoch:
 * stopPlayback increments it, and every producer or direct job compares the generation it
 * captured, so work from a stopped generation neither queues audio nor moves the position.
 * onCreate must finish before any other call, because most collaborators are lateinit fields it
 * assigns.
 */
package expo.modules.readerengine

import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The playback engine: it holds the reading plan, turns it into speech with the system voice or a
 * neural voice, plays the speech through an ExoPlayer behind a MediaSession, and keeps the
 * listening position, checkpoints, sleep timer and diagnostics. ReaderEngineModule starts it and
 * talks to [instance].
 */
class ReaderPlaybackService : MediaSessionService(), SystemSpeech.Callbacks {
  companion object {
    @Volatile
    @JvmStatic
    var instance: ReaderPlaybackService? = null

    /** Whether the Pocket voice has what the installed plan needs. */
    @JvmStatic
    fun pocketInstalledForPlan(voice: PocketVoice): Any? = voice.installedForPlan()

    /** One observer per module, keyed by the module; each gets the state JSON text. */
    val playbackStateObservers = ConcurrentHashMap<Any, (String) -> Unit>()

    /**
     * desiredVoice returns one of these two values; ENHANCED is also the "voice" preference value
     * that selects a neural voice.
     */
    private const val SYSTEM = "system"
    private const val ENHANCED = "enhanced-offline"
    /**
     * Upper bound on the diagnostic events kept in records; record drops the oldest events beyond
     * it.
     */
    private const val RECORDS = 200
    /** Queued audio ahead of the listener that the producer keeps at most. */
    private const val QUEUE_AHEAD_MS = 90_000L
  }

  internal class StartupEntry(val chunk: Chunk)

  internal class CacheGroup(val key: String, val files: List<File>, val modified: Long)

  internal data class NaturalSpan(
    val paragraph: Int,
    val char: Int,
    val nextIndex: Int,
    val nextChar: Int,
    val unitIndex: Int,
    val durationMs: Long,
  )

  /** The coroutine that turns spans into queued audio for one generation. */
  internal class Producer(val job: Job, val generation: Int) {
    /**
     * False once the job has completed, failed or been cancelled. play starts a new producer only
     * when this is false and the queue is empty.
     */
    fun isRunning() = job.isActive
  }

  /** Where direct system speech takes over when generated audio cannot be made or played. */
  internal class DirectFallback(val index: Int, val offset: Int, val reason: String)

  /** The documents whose Pocket audio is kept, with the cache keys of that audio. */
  internal class LadderStore(context: Context) {
    /**
     * Stores key "order" with a JSON array of document ids, plus one entry per retained id whose
     * value is a JSON array of cache keys.
     */
    private val preferences = context.getSharedPreferences("pocket-ready", Context.MODE_PRIVATE)

    /**
     * VoiceLadderPolicy.retainedDocuments decides the new order. Any stored id outside that order
     * loses its key list in the same apply.
     */
    fun retainDocument(id: String, keys: List<String>) {
      val order = VoiceLadderPolicy.retainedDocuments(documents(), id)
      val editor = preferences.edit().putString("order", JSONArray(order).toString()).putString(id, JSONArray(keys).toString())
      preferences.all.keys.filter { it != "order" && it !in order }.forEach { editor.remove(it) }
      editor.apply()
    }

    /**
     * A missing "order" reads as an empty list; a stored value that is not a JSON array throws
     * JSONException.
     */
    fun documents(): List<String> = JSONArray(preferences.getString("order", "[]")).let { array ->
      (0 until array.length()).map { array.getString(it) }
    }

    /**
     * An id with no stored list gives an empty list.
     */
    fun keys(id: String): List<String> = JSONArray(preferences.getString(id, "[]")).let { array ->
      (0 until array.length()).map { array.getString(it) }
    }
  }

  /**
   * Uses the Main dispatcher, so launched jobs touch the service's fields on the main thread
   * unless they switch context. SupervisorJob keeps one failing child from cancelling its
   * siblings. onDestroy cancels the scope.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * These are assigned in onCreate, and reading one earlier throws
   * UninitializedPropertyAccessException. stopPlayback and applyPreferences guard systemSpeech
   * with isInitialized for that reason.
   */
  lateinit var player: ExoPlayer
  lateinit var session: MediaSession
  internal lateinit var sessionPlayer: ReaderSessionPlayer
  internal lateinit var systemSpeech: SystemSpeech
  internal lateinit var store: PlaybackCheckpointStore
  internal lateinit var neural: EnhancedVoice
  internal lateinit var ladder: LadderVoices
  internal lateinit var ladderStore: LadderStore
  /**
   * Holds the generated WAV files and their .json metadata, both named by cacheKey. onCreate
   * creates the directory, and checkGeneratedAudioAvailable recreates it if it is gone.
   */
  internal val cache by lazy { File(cacheDir, "speech") }
  /**
   * Lets one generateSpeech call synthesize at a time across every voice. The synchronized(voice)
   * block inside it also excludes other code that locks the same voice.
   */
  internal val synthesisGate = Mutex()
  internal val stalls = PlaybackStallTracker()
  private val measurements = PlaybackMeasurements()
  /**
   * The lambdas read chunks and the selected rate each time they are called, so they always see
   * the current values.
   */
  private val tracker = PlaybackMeasurementTracker({ chunks[it] }, { selectedRate() }, ::record)
  /**
   * Bounded by RECORDS. It is guarded by synchronized(records) in record and in diagnostics.
   */
  private val records = ArrayDeque<JSONObject>()
  private val sleepTimer = SleepTimerPolicy()
  private val calls = CallInterruptionPolicy()
  private val voicePreview by lazy { VoicePreview(this) }
  /**
   * Counts the users of each cache key while produce works on it. merge adds one. releaseCache
   * subtracts one, and returning null from computeIfPresent removes the key: a count of 2 becomes
   * 1, and a count of 1 removes the entry.
   */
  private val retained = ConcurrentHashMap<String, Int>()
  private var ticker: Job? = null
  private var focusRequest: AudioFocusRequest? = null
  private var modeListener: AudioManager.OnModeChangedListener? = null
  private var stateJob: Job? = null

  /**
   * Merged reader preferences. configure swaps in a new object rather than editing this one.
   */
  internal var prefs = JSONObject()
  internal var plan: JSONObject? = null
  /**
   * Copied into every Chunk and AudioCheckpoint, so audio and positions stay tied to the plan they
   * came from.
   */
  private var planIdentity = ""
  internal var units = JSONArray()
  /**
   * Maps unit id to index. When two units share an id, associate keeps the later index.
   */
  internal var unitIndices: Map<String, Int> = emptyMap()
  @Volatile internal var epoch = 0
  /**
   * currentIndex and speechOffset are where the listener is. nextCursor and nextSpeechOffset are
   * where the producer continues. moveTo sets all four to the same point.
   */
  internal var currentIndex = 0
  internal var speechOffset = 0
  internal var nextCursor = 0
  internal var nextSpeechOffset = 0
  /**
   * The reader's intent to play, kept apart from the player's own state. A paused service keeps
   * its queue but has this false.
   */
  internal var wantsPlay = false
  /**
   * True while direct system speech replaces queued audio. stopPlayback resets it.
   */
  internal var fallback = false
  /**
   * True only while clearQueue stops and empties the player.
   */
  internal var changingQueue = false
  internal var failure: String? = null
  internal var requestedPlayAt = 0L
  /**
   * Set when a transient focus loss pauses playing audio. A user pause or the next focus gain
   * clears it.
   */
  internal var resumeAfterFocus = false
  internal var measurementRecoverySeekItem: String? = null
  internal var producer: Producer? = null
  /**
   * Set by a failing producer and consumed once by enterPendingDirect.
   */
  internal var pendingDirectFallback: DirectFallback? = null
  /**
   * chunks, ranges and the entries queue writes share the media id, which is the cache key.
   * utteranceLengths and sampleRates are keyed by utterance id instead.
   */
  internal val chunks: MutableMap<String, Chunk> = ConcurrentHashMap()
  internal val ranges: MutableMap<String, List<SpeechTiming>> = ConcurrentHashMap()
  internal val utteranceLengths: MutableMap<String, Int> = ConcurrentHashMap()
  internal val sampleRates: MutableMap<String, Int> = ConcurrentHashMap()
  /**
   * The offset where the current direct utterance starts; onRange adds each reported start to it.
   */
  internal var directCharOffset = 0
  internal var directRate = 1f
  internal var directJob: Job? = null
  private var directId: String? = null
  /**
   * 0 while playing; otherwise the elapsedRealtime of the last pause.
   */
  private var pausedAt = 0L
  internal var prefetch: Job? = null
  internal var prefetchDocumentId: String? = null
  internal var pocketRate: Double? = null
  internal val naturalRun = mutableListOf<NaturalSpan>()
  internal var naturalComplete = false
  internal val fastVoice: EnhancedVoice? get() = ladder.fastVoice

  override fun onCreate() {
    super.onCreate()
    // Creates the cache directory before any produce call writes into it.
    cache.mkdirs()
    store = PlaybackCheckpointStore(this)
    ladderStore = LadderStore(this)
    // Runs before install reads the stored plan below, so the stored plan is read only after the
    // journal's recovery step. A failure is recorded and does not stop onCreate.
    runCatching { PlaybackPlanJournal.recover(this) }.onFailure { record(event("journal_recovery_failed").put("message", it.message)) }
    systemSpeech = SystemSpeech(this, this)
    // The false argument tells ExoPlayer not to manage audio focus, leaving focus to acquireFocus
    // and releaseFocus.
    player = ExoPlayer.Builder(this)
      .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), false)
      .build()
    player.addListener(ReaderPlayerListener(this))
    // media3's ForwardingSimpleBasePlayer refuses a state that ExoPlayer reports for a moment after
    // stop() (loading while idle or ended), so the session sees loading only while it can load.
    val transport = object : ForwardingPlayer(player) {
      override fun isLoading() = super.isLoading() && playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED
    }
    // Maps the session's commands to play, pause, a one-sentence navigate, skip and, in the sixth
    // position, pause again. The session therefore sees the service's logic, not raw player calls.
    sessionPlayer = ReaderSessionPlayer(transport, ::play, ::pause, { navigate(it, false) }, ::skip, ::pause)
    session = MediaSession.Builder(this, sessionPlayer).setCallback(object : MediaSession.Callback {
      // A controller is accepted only when MediaControllerAccess.allows approves its package. The
      // check gets this app's package, the controller's package, and whether the controller is the
      // media notification, an Auto companion or an Automotive controller. Every other controller
      // is rejected.
      override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult =
        if (MediaControllerAccess.allows(packageName, controller.packageName, session.isMediaNotificationController(controller) ||
            session.isAutoCompanionController(controller) || session.isAutomotiveController(controller))) {
          super.onConnect(session, controller)
        } else {
          MediaSession.ConnectionResult.reject()
        }
    }).build()
    // With no saved preferences, the service starts from an empty object, so every lookup falls
    // back to its default.
    prefs = store.loadReaderPreferences() ?: JSONObject()
    // A null from the factory throws IllegalArgumentException and fails onCreate.
    neural = requireNotNull(EnhancedVoiceFactory.create(this, prefs))
    ladder = LadderVoices(this, scope, ::record)
    // Must run after the player and systemSpeech exist, because it configures both.
    applyPreferences()
    // elapsedRealtime restarts from zero at each boot, so the boot count is passed along with it.
    sleepTimer.restore(store.loadSleepTimer(), SystemClock.elapsedRealtime(), bootCount())
    // A missing or unreadable stored plan leaves the service without a plan, and the failure is
    // dropped.
    runCatching { install(PreparedPlan.parse(store.readPlan())) }
    watchAudioMode()
    instance = this
  }

  /**
   * Every accepted controller gets the same session; onConnect does the filtering.
   */
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = session

  override fun onDestroy() {
    // The identity check keeps a newer service's instance from being cleared by an older one.
    if (instance === this) instance = null
    // Saves the position while the player and scope are still alive, since checkpoint reads the
    // player's current item and position.
    checkpoint()
    scope.cancel()
    voicePreview.cancel()
    ladder.releaseAll()
    neural.release()
    modeListener?.let { getSystemService(AudioManager::class.java).removeOnModeChangedListener(it) }
    releaseFocus()
    systemSpeech.shutdown()
    session.release()
    player.release()
    super.onDestroy()
  }

  // ---- Plan ----

  internal fun install(json: JSONObject) = install(PreparedPlan.of(json))

  internal fun install(prepared: PreparedPlan) {
    // Bumps epoch and empties the queue first, so no audio or direct job from the old plan runs
    // against the new units.
    stopPlayback()
    val json = prepared.json
    plan = json
    planIdentity = prepared.identity
    // The voice holds the open document's pronunciations (a prefetch restores them): Pocket picks its voice by them.
    neural.configurePronunciations(SpeechPronunciation.rules(json))
    units = json.optJSONArray("units") ?: JSONArray()
    // Every unit must have an "id", or getString throws JSONException before the plan is written.
    unitIndices = (0 until units.length()).associate { units.getJSONObject(it).getString("id") to it }
    store.writePlan(prepared.text)
    failure = null
    naturalRun.clear()
    naturalComplete = false
    // A checkpoint that does not parse counts as no checkpoint.
    val saved = store.checkpoint(prepared.documentId)?.let { runCatching { JSONObject(it) }.getOrNull() }
    // The offset is kept only when the saved unit id still maps to the saved index. Suppose the
    // checkpoint says unitId "u7", unitIndex 7, offset 40. If "u7" is still at index 7, playback
    // resumes at 7, offset 40. If it is now at index 9, it resumes at 9, offset 0. If "u7" is
    // gone, it resumes at 0, offset 0.
    val index = saved?.optString("unitId")?.let(unitIndices::get) ?: 0
    moveTo(index, if (saved != null && index == saved.optInt("unitIndex", -1)) saved.optInt("offset") else 0)
    systemSpeech.setLanguage(json.optString("language"), prefs.optJSONObject("languageVoices"))
    pushPlaybackState()
  }

  /**
   * Replaces the current plan with [prepared] as one step that survives a crash: the journal keeps
   * the previous plan and checkpoints until the new plan, its checkpoint and its receipt are saved.
   * A repeated request with the same token and fingerprint is accepted as already done.
   */
  internal fun replacePlan(prepared: PreparedPlan, checkpoint: JSONObject, token: String, fingerprint: String) {
    val documentId = prepared.documentId
    // A checkpoint without "documentId" passes, because optString falls back to the plan's own id.
    require(documentId.isNotEmpty() && checkpoint.optString("documentId", documentId) == documentId) {
      "The replacement plan is for another document."
    }
    val receipt = store.replacementReceipt(documentId)
    // The same token with the same fingerprint returns without change. The same token with another
    // fingerprint throws IllegalArgumentException.
    if (receipt != null && receipt.optString("token") == token) {
      require(receipt.optString("fingerprint") == fingerprint) { "This replacement token was used for another plan." }
      return
    }
    // A missing current plan becomes an empty plan with a blank id, which makes the mapping below
    // choose index 0.
    val previous = plan ?: JSONObject().put("documentId", "").put("units", JSONArray())
    // The listener resumes after the last unit heard, mapped onto the new plan's units.
    val consumedIndex = currentIndex - 1
    // With currentIndex 0, consumedIndex is -1, optJSONObject gives null, and no boundary is
    // looked up.
    val consumed = units.optJSONObject(consumedIndex)?.optString("id")
    val upcoming = (currentIndex until units.length()).map { units.getJSONObject(it).getString("id") }
    // Opened before the checkpoint is committed, so a crash in between leaves the journal for
    // onCreate's recovery.
    PlaybackPlanJournal.begin(this, previous, prepared.json)
    val nextUnits = prepared.json.optJSONArray("units") ?: JSONArray()
    val mapped = if (previous.optString("documentId") == documentId) {
      ListeningSourceMapping.nextIndex(
        prepared.json, consumed?.let { ListeningSourceMapping.boundary(prepared.json, it, unitIndices, previous) }, upcoming,
        nextUnits, ListeningSourceMapping.passedSources(previous, units, consumedIndex),
      )
    } else 0
    // Keeps the index inside the new plan; a plan with no units gives index 0.
    val index = mapped.coerceIn(0, maxOf(0, nextUnits.length() - 1))
    // A copy of the caller's checkpoint, with the document, the mapped unit and offset 0 written
    // over its fields.
    val next = JSONObject(checkpoint.toString())
      .put("documentId", documentId)
      .put("unitIndex", index)
      .put("unitId", nextUnits.optJSONObject(index)?.optString("id") ?: "")
      .put("offset", 0)
    // commit writes synchronously and reports success. A false result throws IllegalStateException
    // and leaves the journal open without completing it.
    check(store.commitReplacement(documentId, next.toString(), JSONObject().put("token", token).put("fingerprint", fingerprint)) { it.commit() }) {
      "Could not save the replaced listening position."
    }
    // install then reads the checkpoint committed above, so playback resumes at the mapped unit
    // with offset 0.
    install(prepared)
    // Completed only after the new plan is installed.
    PlaybackPlanJournal.complete(this)
  }

  // ---- Preferences ----

  internal fun configure(settings: JSONObject) {
    // Builds the new preferences on a copy and overwrites top-level keys only, so prefs is
    // unchanged until the assignment below.
    val next = JSONObject(prefs.toString())
    settings.keys().forEach { next.put(it, settings.get(it)) }
    // The old voice identity is captured before prefs changes, to decide whether the neural voice
    // must be rebuilt.
    val previousVoice = NeuralVoiceSelection.from(prefs).identity()
    val previousDesired = desiredVoice(prefs)
    prefs = next
    store.saveReaderPreferences(next)
    if (NeuralVoiceSelection.from(next).identity() != previousVoice) {
      // The old voice first has its processing cancelled. The new voice gets the open plan's
      // pronunciations. The old voice is released on the IO dispatcher.
      val retiring = neural
      NeuralProcessingService.cancelUsing(retiring)
      neural = requireNotNull(EnhancedVoiceFactory.create(this, next)).apply { configurePronunciations(SpeechPronunciation.rules(plan ?: JSONObject())) }
      scope.launch(Dispatchers.IO) { releaseRetiringVoice(retiring) }
    }
    applyPreferences()
    // A new voice needs new audio from the current position on.
    if (desiredVoice(next) != previousDesired || settings.has("voice") || settings.has("neuralModel")) restartFromCurrent()
    pushPlaybackState()
  }

  private fun applyPreferences() {
    // Speed comes from the player's playback parameters and directRate. The system engine's own
    // rate stays at 1.
    directRate = selectedRate().toFloat()
    player.playbackParameters = PlaybackParameters(selectedRate().toFloat())
    val voice = prefs.optString("voice")
    if (::systemSpeech.isInitialized) {
      systemSpeech.setSpeechRate(1f)
      // With the neural voice selected, the system engine is given an empty voice name.
      systemSpeech.selectVoice(if (voice == ENHANCED) "" else voice, true)
    }
  }

  /**
   * A missing "rate" counts as 1.0. PlaybackSpeedPolicy.target gets the bounds 0.5 and 5.0.
   */
  internal fun selectedRate(): Double = PlaybackSpeedPolicy.target(prefs.optDouble("rate", 1.0), 1.0, false, 0.5, 5.0)

  /**
   * Any value other than ENHANCED, including empty or a system voice name, means SYSTEM.
   */
  internal fun desiredVoice(prefs: JSONObject): String = if (prefs.optString("voice") == ENHANCED) ENHANCED else SYSTEM

  // ---- Transport ----

  fun play() {
    // With no plan open this throws IllegalStateException, which the caller receives.
    check(units.length() > 0) { "Open a document to listen." }
    calls.onUserTransport()
    failure = null
    requestedPlayAt = SystemClock.elapsedRealtime()
    // From the end, the ended queue of the last reading goes before the reading starts again.
    if (currentIndex >= traversalStop()) {
      stopPlayback()
      moveTo(0, 0)
    }
    wantsPlay = true
    acquireFocus()
    // A paused time of 0 marks the reading as active.
    setPausedAt(0)
    ensureTicking()
    if (fallback) {
      startDirect(currentIndex, speechOffset)
    } else {
      player.playWhenReady = true
      // A producer starts only when none is running and the queue is empty, and it continues from
      // nextCursor and nextSpeechOffset. Otherwise the queued items play on.
      if (producer?.isRunning() != true && player.mediaItemCount == 0) startProducer(nextCursor, 0, nextSpeechOffset)
      // An idle player that still has items, for example after an error, must be prepared again
      // before it plays.
      if (player.playbackState == Player.STATE_IDLE && player.mediaItemCount > 0) player.prepare()
    }
    pushPlaybackState()
  }

  fun pause() = pauseReading(true)

  /** Pauses; a pause the reader asked for also forgets any resume after a call or lost focus. */
  private fun pauseReading(user: Boolean) {
    if (user) {
      calls.onUserTransport()
      resumeAfterFocus = false
    }
    wantsPlay = false
    // Direct speech cannot pause mid-utterance, so it is stopped and its job cancelled.
    // speechOffset goes back to directCharOffset, and play starts the next direct utterance from
    // there rather than from the last onRange position.
    if (fallback) {
      systemSpeech.stop()
      directJob?.cancel()
      directJob = null
      directId = null
      speechOffset = directCharOffset
    } else {
      player.pause()
    }
    setPausedAt(SystemClock.elapsedRealtime())
    // Focus is kept when a transient loss will resume playback.
    if (!resumeAfterFocus) releaseFocus()
    checkpoint()
    pushPlaybackState()
  }

  internal fun seek(id: String, index: Int) = seekTo(id, index, 0)

  /** Moves to unit [index] of document [id], at the speech token that [token] names (its index or its text). */
  internal fun seek(id: String, index: Int, token: String) {
    val unit = units.optJSONObject(index)
    val starts = unit?.optJSONArray("tokenStarts")
    // A numeric token selects tokenStarts[token]; optInt gives 0 for an index past the end.
    // Otherwise, or when tokenStarts is missing, the token's first index in the unit text is used,
    // with not found counting as 0. For example, tokenStarts [0, 5, 11, 18] with token "3" gives
    // 18, and token "fox" in "the quick fox" gives 10.
    val offset = token.toIntOrNull()?.let { starts?.optInt(it) } ?: unit?.optString("text")?.indexOf(token)?.coerceAtLeast(0) ?: 0
    seekTo(id, index, offset)
  }

  private fun seekTo(id: String, index: Int, offset: Int) {
    // A seek for another document throws IllegalArgumentException instead of moving the open one.
    require(id == plan?.optString("documentId")) { "That document is not open." }
    require(index in 0 until units.length()) { "That part of the document does not exist." }
    // Before moving, the sleep timer checks the target index against its end-of-section stop
    // index.
    sleepTimer.cancelSectionIfPassed(index, stopIndex())
    restartAt(index, offset)
  }

  /** Moves by [direction] sentences, or paragraphs when [paragraph] is set. */
  internal fun navigate(direction: Int, paragraph: Boolean) {
    if (units.length() == 0 || direction == 0) return
    var index = currentIndex
    if (paragraph) {
      // The clamp covers a finished reading, where currentIndex equals the unit count.
      val current = units.getJSONObject(index.coerceAtMost(units.length() - 1)).optString("paragraphId")
      val step = if (direction > 0) 1 else -1
      repeat(kotlin.math.abs(direction)) {
        val from = units.optJSONObject(index)?.optString("paragraphId") ?: current
        // Each repeat first walks to the last unit of the paragraph in the direction of travel.
        // Forward then steps one past it. Backward steps into the previous paragraph and then
        // walks to that paragraph's first unit.
        while (index + step in 0 until units.length() && units.getJSONObject(index + step).optString("paragraphId") == from) index += step
        if (step > 0) index += 1 else {
          // Backward: to the start of the previous paragraph.
          if (index > 0) index -= 1
          // Take paragraphs A A B B B C with currentIndex 3. Going forward, the walk stops at 4
          // and the step lands on 5, the C unit. Going back from 3, the walk reaches 2, the step
          // reaches 1, and the second walk reaches 0, the start of A.
          val previous = units.getJSONObject(index).optString("paragraphId")
          while (index > 0 && units.getJSONObject(index - 1).optString("paragraphId") == previous) index -= 1
        }
      }
    } else {
      index += direction
    }
    // Overshooting either end clamps to the first or last unit, and the new position always starts
    // at offset 0.
    restartAt(index.coerceIn(0, units.length() - 1), 0)
  }

  private fun skip(deltaMs: Long) {
    // Without queued audio there is no position to seek, so the skip becomes one sentence in the
    // sign's direction, and 0 counts as backward. Otherwise it seeks within the current item, with
    // only the lower bound clamped.
    if (fallback || player.mediaItemCount == 0) navigate(if (deltaMs > 0) 1 else -1, false)
    else player.seekTo((player.currentPosition + deltaMs).coerceAtLeast(0))
  }

  private fun restartAt(index: Int, offset: Int) {
    // wantsPlay is read before stopping, so the restart ends in the same playing or paused state.
    val playing = wantsPlay
    stopPlayback()
    moveTo(index, offset)
    // The new position is saved before play starts a producer from it.
    checkpoint()
    if (playing) play() else pushPlaybackState()
  }

  private fun restartFromCurrent() {
    if (units.length() > 0) restartAt(currentIndex, speechOffset)
  }

  private fun moveTo(index: Int, offset: Int) {
    currentIndex = index
    speechOffset = offset
    directCharOffset = offset
    nextCursor = index
    nextSpeechOffset = offset
  }

  /** Stops every producer, direct utterance and queued item of the current generation. */
  private fun stopPlayback() {
    // Incremented before anything else, so a job that resumes after the cancellations below
    // already sees a newer epoch.
    epoch += 1
    producer?.job?.cancel()
    producer = null
    directJob?.cancel()
    directJob = null
    directId = null
    pendingDirectFallback = null
    if (::systemSpeech.isInitialized) {
      systemSpeech.stop()
      systemSpeech.cancelPending()
    }
    fallback = false
    clearQueue()
    chunks.clear()
    ranges.clear()
    // Closes any running playback measurement as incomplete.
    tracker.finish(false)
  }

  // ---- Generated audio ----

  internal fun traversalStop(): Int = units.length()

  /**
   * Resolves index and offset to the next unread speech position, with no units excluded.
   */
  internal fun traversalCursor(index: Int, offset: Int): Pair<Int, Int> = SpeechChunker.cursor(units, index, offset, traversalStop(), emptySet())

  internal fun buildSpanChunk(index: Int, offset: Int): Pair<Chunk, Int> {
    val voice = desiredVoice(prefs)
    // Neural spans are capped at 600 characters. System spans stay one below the engine's maximum
    // input length.
    val limit = if (voice == ENHANCED) 600 else TextToSpeech.getMaxSpeechInputLength() - 1
    // Throws IllegalStateException when no unread speech remains.
    val span = checkNotNull(SpeechChunker.span(units, traversalStop(), emptySet(), index, offset, null, limit)) { "No unread speech remains." }
    return chunkOf(span, voice) to span.nextIndex
  }

  /**
   * sampleRate stays 0 here. queue later copies the chunk with the rate, duration and identity
   * read from its audio file.
   */
  private fun chunkOf(span: SpeechChunker.Span, voice: String): Chunk = Chunk(
    parts = span.parts.map { Part(it.unitId, it.order, it.charStart, it.charEnd, it.tokenStart, it.sourceCharStart, it.sourceCharEnd, it.mapped) },
    text = span.text,
    multiplier = 1.0,
    sampleRate = 0,
    voice = voice,
    planIdentity = planIdentity,
    nextOffset = span.nextOffset,
    spanVersion = SpeechSpans.VERSION,
    neuralModel = if (voice == ENHANCED) prefs.optString("neuralModel") else "",
    language = SpeechLanguage.passage(span.language, plan?.optString("language")),
  )

  /** The cache key of a chunk's audio: what was said, by which voice, with which pronunciations. */
  internal fun cacheKey(chunk: Chunk, voice: String, adapter: EnhancedVoice): String = sha256(
    listOf(chunk.text, voice, if (voice == ENHANCED) adapter.cacheIdentity(chunk.language) else systemSpeech.voiceName.orEmpty(),
      SpeechPronunciation.rules(plan ?: JSONObject()).toString(), chunk.language).joinToString("\n"),
  )

  internal fun retainCache(key: String) { retained.merge(key, 1, Int::plus) }

  internal fun releaseCache(key: String) { retained.computeIfPresent(key) { _, count -> (count - 1).takeIf { it > 0 } } }

  internal fun cachedAudio(file: File, chunk: Chunk): GeneratedAudioCache.Entry? = GeneratedAudioCache.inspect(file, chunk.text.length)

  /**
   * Files of 44 bytes or less, the size of a canonical WAV header alone, are treated as absent
   * without being inspected.
   */
  internal fun scanNaturalRunEntry(file: File, chunk: Chunk): GeneratedAudioCache.Entry? =
    if (file.length() <= 44L) null else GeneratedAudioCache.inspect(file, chunk.text.length)

  internal suspend fun generateSpeech(voice: EnhancedVoice, text: String, file: File, language: String = ""): TimedSpeech =
    withContext(Dispatchers.IO) {
      // The gate is taken before the voice's monitor and is released in finally, even when
      // synthesis throws.
      synthesisGate.lock()
      try {
        synchronized(voice) {
          // The open plan's rules are applied again before each call, so a voice last configured
          // with a prefetched document's rules speaks with the open plan's rules here.
          voice.configurePronunciations(SpeechPronunciation.rules(plan ?: JSONObject()))
          if (language.isEmpty()) voice.synthesizeTimed(text, file) else voice.synthesizeTimed(text, file, language)
        }
      } finally {
        synthesisGate.unlock()
      }
    }

  /** Speaks a prefetched chunk with its own document's pronunciations, not the open plan's. */
  internal suspend fun generateForPocket(target: EnhancedVoice, language: String, chunk: Chunk, file: File, rules: Map<String, String>): TimedSpeech =
    synthesizeTimedChunk(target, language, chunk, file, rules)

  internal fun trimForPocket(file: File): WavSilence.Result = trimGeneratedAudio(file)

  /**
   * A null from trimTransport becomes WavSilence.InvalidWav.
   */
  internal fun generatedAudioTrim(file: File): WavSilence.Result = WavSilence.trimTransport(file) ?: throw WavSilence.InvalidWav()

  internal fun generatedAudioDelete(file: File): Boolean = file.delete()

  /**
   * A SHA-256 hex digest of the file contents, read 64 KiB at a time until read returns -1 at the
   * end of the stream.
   */
  internal fun audioIdentity(file: File): String = file.inputStream().use { input ->
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      digest.update(buffer, 0, read)
    }
    digest.digest().joinToString("") { "%02x".format(it) }
  }

  internal fun publishAudio(from: File, to: File) {
    // If the rename fails, the file is copied with overwrite and the source deleted, so the
    // content still ends at the target.
    if (!from.renameTo(to)) {
      from.copyTo(to, overwrite = true)
      from.delete()
    }
  }

  internal fun notePocketRate(audioMs: Long, elapsedMs: Long, language: String) {
    // Folds one measurement into pocketRate, which is null before the first one.
    pocketRate = VoiceLadderPolicy.updateRate(pocketRate, audioMs, elapsedMs)
  }

  /**
   * A missing pocketRate is written as JSON null, so the key is always present.
   */
  internal fun reportPocketRate(language: String, started: Long, trim: WavSilence.Result) = record(
    JSONObject().put("event", "synthesis").put("operation", "prefetch").put("model", pocketModel(language))
      .put("elapsedMs", SystemClock.elapsedRealtime() - started).put("audioMs", trim.durationMs)
      .put("pocketRate", pocketRate ?: JSONObject.NULL),
  )

  internal fun pocketModel(language: String): String = if (SpeechLanguage.english(language)) "pocket-litert-alba" else PocketFrenchAssets.MODEL

  /**
   * Returns "device" under battery saver, or from API 29 (where currentThermalStatus exists) at
   * severe thermal status or worse; null means prefetch may run.
   */
  internal fun prefetchBlocked(): String? {
    val power = getSystemService(PowerManager::class.java)
    return when {
      power.isPowerSaveMode -> "device"
      Build.VERSION.SDK_INT >= 29 && power.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE -> "device"
      else -> null
    }
  }

  internal fun checkGeneratedAudioAvailable() {
    // Throws only when the directory is missing and cannot be created.
    if (!cache.isDirectory && !cache.mkdirs()) throw GeneratedAudioStorageException(IOException("Could not create generated audio storage."))
  }

  internal fun passageOf(language: String): String = SpeechLanguage.passage(language, plan?.optString("language"))

  /**
   * Non-English text gets null, which means no letter is reported as unreadable.
   */
  internal suspend fun ladderUnsupported(language: String): ((Int) -> Boolean)? =
    if (SpeechLanguage.english(language)) neural.unsupportedLetter() else null

  /**
   * Turns spans from [index]/[offset] into audio and queues it, keeping about [QUEUE_AHEAD_MS] of
   * audio ahead of the listener. [firstLimit] bounds the first span (0 for the default budget).
   */
  internal fun startProducer(index: Int, firstLimit: Int, offset: Int) {
    // Only one producer runs at a time; starting one cancels the previous.
    producer?.job?.cancel()
    val generation = epoch
    val voice = desiredVoice(prefs)
    val job = scope.launch {
      var cursor = index
      var characters = offset
      var first = firstLimit
      try {
        // The loop ends when the epoch moves on or, below, when the traversal reaches the end of
        // the plan.
        while (generation == epoch) {
          val (start, startOffset) = traversalCursor(cursor, characters)
          if (start >= traversalStop()) break
          // Waits in steps of 250 ms while more than 90 s of audio is queued. Three 40 s items
          // with 15 s played give 105 s ahead, so the producer waits.
          while (generation == epoch && queuedAheadMs() > QUEUE_AHEAD_MS) delay(250)
          val limit = if (voice == ENHANCED) 600 else TextToSpeech.getMaxSpeechInputLength() - 1
          // The first span uses firstLimit; every later span uses the default budget.
          val span = checkNotNull(SpeechChunker.span(units, traversalStop(), emptySet(), start, startOffset, null, limit, first))
          first = 0
          val chunk = chunkOf(span, voice)
          val file = produce(chunk, voice, generation)
          // produce suspends, so the epoch is checked again before queuing; audio made for a
          // stopped generation stays in the cache but is never queued.
          if (generation != epoch) break
          queue(chunk, file)
          cursor = span.nextIndex
          characters = span.nextOffset
          // Advanced only after queuing, so a restarted producer continues after the last queued
          // span.
          nextCursor = cursor
          nextSpeechOffset = characters
        }
      } catch (error: kotlinx.coroutines.CancellationException) {
        throw error
      } catch (error: Exception) {
        if (generation != epoch) return@launch
        record(event("synthesis_failed").put("voice", voice).put("message", error.message))
        // Direct system speech takes over where the queued audio ends.
        pendingDirectFallback = DirectFallback(cursor, characters, error.message ?: "Audio could not be generated.")
        // Direct speech starts at once only when nothing is queued or the queue has ended;
        // otherwise the pending fallback waits for a later enterPendingDirect call.
        if (player.mediaItemCount == 0 || player.playbackState == Player.STATE_ENDED) enterPendingDirect()
      }
    }
    producer = Producer(job, generation)
  }

  /** Makes (or finds in the cache) the audio of [chunk] and returns its file. */
  private suspend fun produce(chunk: Chunk, voice: String, generation: Int): File {
    // The voice is captured once, so a configure that swaps neural during synthesis does not
    // change which voice makes this chunk.
    val adapter = neural
    val key = cacheKey(chunk, voice, adapter)
    val audio = File(cache, "$key.wav")
    // The key stays retained for the whole call, and the outer finally releases it on every path.
    retainCache(key)
    try {
      if (cachedAudio(audio, chunk) != null) {
        measurements.record(event("synthesis").put("voice", voice).put("cached", true))
        return audio
      }
      // Temporary names include the generation, so producers of two generations never write the
      // same partial files.
      val temp = File(cache, "$key.$generation.part.wav")
      val metadata = File(cache, "$key.$generation.part.json")
      try {
        val started = SystemClock.elapsedRealtime()
        val timed = if (voice == ENHANCED) {
          generateSpeechFor(adapter, chunk, temp)
        } else {
          // The id carries the key and generation, and onBeginSynthesis stores the sample rate
          // under it for the lookup below.
          val id = "chunk:$key:$generation"
          systemSpeech.ready.await()
          try {
            // The system engine gets the text annotated with the open plan's pronunciation rules.
            systemSpeech.synthesizeToFile(SpeechPronunciation.annotate(chunk.text, SpeechPronunciation.rules(plan ?: JSONObject())),
              temp, id, "System voice cannot generate audio.", passageOf(chunk.language)).await()
          } finally {
            systemSpeech.forget(id)
          }
          // The sample rate is 0 if the engine never reported one.
          TimedSpeech(sampleRates.remove(id) ?: 0, emptyList())
        }
        val trimmed = withContext(Dispatchers.IO) { trimGeneratedAudio(temp) }
        // Empty audio throws here, and startProducer turns that into a direct fallback.
        check(trimmed.durationMs > 0) { "Generated audio is empty." }
        metadata.writeText(
          JSONObject().put("documentId", plan?.optString("documentId")).put("sampleRate", trimmed.sampleRate)
            .put("leadingFrames", trimmed.leadingFrames)
            .put("ranges", JSONArray(timed.timings.map { JSONObject().put("start", it.start).put("end", it.end).put("frame", it.frame) }))
            .toString(),
        )
        // The audio is published before its metadata, and the metadata's .json name is the key
        // alone.
        publishAudio(temp, audio)
        publishAudio(metadata, File(cache, "$key.json"))
        record(event("synthesis").put("voice", voice).put("elapsedMs", SystemClock.elapsedRealtime() - started).put("audioMs", trimmed.durationMs))
        return audio
      } finally {
        // After a successful rename the temporary files no longer exist, and these deletes do
        // nothing.
        temp.delete()
        metadata.delete()
      }
    } finally {
      releaseCache(key)
    }
  }

  private fun queue(chunk: Chunk, file: File) {
    // A file that fails inspection queues nothing, and the producer moves on to the next span.
    val entry = cachedAudio(file, chunk) ?: return
    val mediaId = file.nameWithoutExtension
    val timed = chunk.copy(sampleRate = entry.audio.sampleRate, durationMs = entry.audio.durationMs, audioIdentity = mediaId)
    chunks[mediaId] = timed
    ranges[mediaId] = entry.timings.map { SpeechTiming(it.start, it.end, it.frame) }
    val item = MediaItem.Builder().setMediaId(mediaId).setUri(Uri.fromFile(file))
      .setMediaMetadata(MediaMetadata.Builder().setTitle(plan?.optString("title")).setArtist(chunk.text.take(80)).build())
      .build()
    player.addMediaItem(item)
    // A new item plays only once the player is prepared, and an idle or ended player needs prepare
    // again.
    if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) player.prepare()
    if (wantsPlay) player.playWhenReady = true
  }

  /**
   * Counts raw audio milliseconds, not divided by speed. A current 30 s item at 10 s plus a 20 s
   * item gives 40000. An item unknown to chunks counts as 0.
   */
  private fun queuedAheadMs(): Long {
    if (player.mediaItemCount == 0) return 0
    val current = player.currentMediaItemIndex
    var total = -player.currentPosition
    for (i in current until player.mediaItemCount) total += chunks[player.getMediaItemAt(i).mediaId]?.durationMs ?: 0
    return total.coerceAtLeast(0)
  }

  internal fun queueSnapshot(): JSONObject = JSONObject()
    .put("items", player.mediaItemCount)
    .put("currentIndex", player.currentMediaItemIndex)
    .put("remainingQueuedConsumptionMs", (queuedAheadMs() / player.playbackParameters.speed.toDouble().coerceAtLeast(0.1)).toLong())

  internal fun bufferedSeconds(): Double = queuedAheadMs() / 1000.0

  internal fun ladderSpeed(): Double = player.playbackParameters.speed.toDouble()

  /** Recomputes the current unit and offset from the item playing now. */
  internal fun locate() {
    // Locates by the first part of the playing chunk, so the position moves in whole-chunk steps.
    val chunk = player.currentMediaItem?.mediaId?.let(chunks::get) ?: return
    val part = chunk.parts.firstOrNull() ?: return
    val index = unitIndices[part.unitId] ?: return
    currentIndex = index
    // The offset is the part's source character start.
    speechOffset = part.sourceCharStart
    // Crossing the end-of-section stop pauses through sleepNow.
    if (sleepTimer.consumeSectionExpiry(currentIndex, stopIndex())) sleepNow()
  }

  internal fun applyDeferredPlan(): Boolean = false

  /** Empties the player's queue; the queue listeners ignore this change. */
  private fun clearQueue() {
    // The flag is set while the player stops and is emptied, and the finally resets it even when a
    // call throws.
    changingQueue = true
    try {
      player.stop()
      player.clearMediaItems()
    } finally {
      changingQueue = false
    }
  }

  internal fun enterPendingDirect(): Boolean {
    // Returns false when no fallback is pending. A pending fallback is consumed once.
    val pending = pendingDirectFallback ?: return false
    pendingDirectFallback = null
    clearQueue()
    fallback = true
    moveTo(pending.index, pending.offset)
    record(event("direct_fallback").put("reason", pending.reason))
    // Moves the position and switches mode in any case, but speaks only when playback is wanted.
    if (wantsPlay) startDirect(pending.index, pending.offset)
    pushPlaybackState()
    return true
  }

  // ---- Direct system speech ----

  private fun startDirect(index: Int, offset: Int) {
    // Starting at or past the end finishes the reading instead of speaking.
    if (index >= traversalStop()) {
      finishReading()
      return
    }
    currentIndex = index
    speechOffset = offset
    // The epoch, index and a random UUID make each utterance id unique, so callbacks from an
    // earlier utterance of the same unit fail isCurrentDirect.
    val id = "direct:$epoch:$index:${UUID.randomUUID()}"
    directId = id
    val generation = epoch
    directJob = scope.launch { runDirectJob(generation, this@ReaderPlaybackService, id, index) }
  }

  /**
   * Callbacks for stale utterances, or for "chunk:" synthesis ids, never match.
   */
  internal fun isCurrentDirect(id: String): Boolean = directId == id

  internal fun sleepVolume(): Float = sleepTimer.volumeMultiplier(SystemClock.elapsedRealtime())

  /**
   * fallback stays set, so the next play retries direct speech at speechOffset.
   */
  internal fun failDirect(message: String) {
    failure = message
    wantsPlay = false
    directId = null
    checkpoint()
    pushPlaybackState()
  }

  private fun finishReading() {
    wantsPlay = false
    directId = null
    checkpoint()
    releaseFocus()
    pushPlaybackState()
  }

  override fun onStart(id: String) {
    if (isCurrentDirect(id)) pushPlaybackState()
  }

  override fun onRange(id: String, start: Int, end: Int, frame: Int) {
    if (!isCurrentDirect(id)) return
    // The engine reports start within the utterance's text, so it is added to the utterance's base
    // offset. A base of 20 and a start of 15 give 35.
    speechOffset = directCharOffset + start
  }

  override fun onDone(id: String) {
    if (!isCurrentDirect(id)) return
    utteranceLengths.remove(id)
    directId = null
    val next = currentIndex + 1
    moveTo(next, 0)
    checkpoint()
    // Sleep expiry is checked first. Otherwise direct speech continues while playback is wanted.
    // Reaching the end finishes the reading. A paused reader short of the end only moves on.
    when {
      sleepTimer.consumeSectionExpiry(next, stopIndex()) -> sleepNow()
      wantsPlay && next < traversalStop() -> startDirect(next, 0)
      next >= traversalStop() -> finishReading()
    }
    pushPlaybackState()
  }

  override fun onError(id: String, code: Int) {
    // Only the current direct utterance fails the reading here; "chunk:" ids are ignored.
    if (id.startsWith("direct:") && isCurrentDirect(id)) failDirect("System voice could not speak ($code).")
  }

  override fun onBeginSynthesis(id: String, sampleRate: Int) {
    // produce reads this rate after the file is written and removes it.
    sampleRates[id] = sampleRate
  }

  // ---- Position, checkpoints and state ----

  internal fun setPausedAt(elapsedMs: Long) {
    pausedAt = elapsedMs
  }

  /** Saves where the listener is in the open document. */
  internal fun checkpoint() {
    val documentId = plan?.optString("documentId").orEmpty()
    // Without an open document or units nothing is saved.
    if (documentId.isEmpty() || units.length() == 0) return
    // Queued audio that has played to its end with nothing left to produce finishes the document.
    if (!fallback && player.playbackState == Player.STATE_ENDED && producer?.isRunning() != true && nextCursor >= traversalStop()) {
      moveTo(traversalStop(), 0)
    }
    // A finished reading, with currentIndex at the unit count, saves the last unit with offset 0
    // and finished true.
    val index = currentIndex.coerceIn(0, units.length() - 1)
    val unit = units.getJSONObject(index)
    val offset = if (currentIndex >= units.length()) 0 else speechOffset
    val starts = unit.optJSONArray("tokenStarts")
    // The last token whose start is at or before the offset. tokenStarts [0, 4, 10] with offset 7
    // gives token 1. Without tokenStarts it is 0.
    val token = (0 until (starts?.length() ?: 0)).lastOrNull { starts!!.getInt(it) <= offset } ?: 0
    val value = JSONObject()
      .put("documentId", documentId)
      .put("unitId", unit.getString("id"))
      .put("unitIndex", index)
      .put("token", token)
      .put("offset", offset)
      .put("finished", currentIndex >= units.length())
      .put("updatedAt", System.currentTimeMillis())
    val mediaId = player.currentMediaItem?.mediaId
    val chunk = mediaId?.let(chunks::get)
    // An audio position is added only for queued generated audio that has started playing.
    if (!fallback && chunk != null && player.currentPosition > 0) {
      val first = chunk.parts.first()
      AudioCheckpoint(planIdentity, desiredVoice(prefs), mediaId, chunk.audioIdentity, first.unitId, first.tokenStart,
        player.currentPosition, SpeechSpans.VERSION, first.sourceCharStart).write(value)
    }
    // commit writes synchronously, so the position is on disk when this returns.
    store.saveCheckpoint(documentId, value.toString(), false) { it.commit() }
  }

  /**
   * With generated audio, a running producer also counts as speaking, so generating the first
   * chunk already reports speech.
   */
  internal fun speaking(): Boolean = wantsPlay && (if (fallback) directId != null else player.isPlaying || producer?.isRunning() == true)

  internal fun state(): JSONObject {
    val now = SystemClock.elapsedRealtime()
    // Past the last unit, this is null and unitId is reported as JSON null.
    val unit = units.optJSONObject(currentIndex)
    return JSONObject()
      .put("documentId", plan?.optString("documentId") ?: "")
      .put("title", plan?.optString("title") ?: "")
      .put("revision", plan?.optString("revision") ?: "")
      .put("units", units.length())
      .put("unitIndex", currentIndex)
      .put("unitId", unit?.optString("id") ?: JSONObject.NULL)
      .put("offset", speechOffset)
      .put("playing", wantsPlay)
      .put("speaking", speaking())
      .put("voice", desiredVoice(prefs))
      .put("systemVoice", prefs.optString("voice").takeIf { it != ENHANCED }.orEmpty())
      .put("neuralModel", NeuralVoiceSelection.from(prefs).model)
      .put("rate", selectedRate())
      .put("direct", fallback)
      .put("failure", failure ?: JSONObject.NULL)
      .put("sleepTimer", JSONObject()
        .put("active", sleepTimer.active)
        .put("minutes", sleepTimer.minutes)
        .put("remainingMs", sleepTimer.remainingMs(now))
        .put("endsAt", sleepTimer.displayEndsAt(now, System.currentTimeMillis()))
        .put("stopUnitId", sleepTimer.stopUnitId ?: JSONObject.NULL))
  }

  internal fun readerState(): JSONObject = state()

  internal fun pushPlaybackState() {
    // The state is serialized once, each observer gets the same text, and the observers run on the
    // calling thread.
    val text = state().toString()
    playbackStateObservers.values.forEach { it(text) }
  }

  internal fun notifyPlaybackState() {
    pushPlaybackState()
    // A state loop starts only while speaking and only when none is active.
    if (speaking() && stateJob?.isActive != true) stateJob = scope.launch { notifyPlaybackState(this@ReaderPlaybackService) }
  }

  internal fun playbackObserverAdded() = pushPlaybackState()

  internal fun uiReturned() {
    pushPlaybackState()
  }

  // ---- Sleep timer ----

  internal fun sleep(minutes: Int) {
    sleepTimer.arm(minutes, SystemClock.elapsedRealtime(), bootCount())
    store.saveSleepTimer(sleepTimer.snapshot())
    ensureTicking()
    pushPlaybackState()
  }

  internal fun sleepAtEndOfSection(stopUnitId: String) {
    sleepTimer.armEndOfSection(stopUnitId, SystemClock.elapsedRealtime(), bootCount())
    store.saveSleepTimer(sleepTimer.snapshot())
    pushPlaybackState()
  }

  private fun stopIndex(): Int? = sleepTimer.stopUnitId?.let(unitIndices::get)

  private fun sleepNow() {
    store.saveSleepTimer(sleepTimer.snapshot())
    record(event("sleep_timer"))
    pause()
  }

  /**
   * Returns -1 when the setting is not available.
   */
  private fun bootCount() = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)

  /** Runs while playing or a timer is armed: sleep expiry, volume fade and state pushes. */
  internal fun ensureTicking() {
    // At most one ticker runs. The loop ends once playback is not wanted and no timer is armed,
    // and the next play or sleep starts it again.
    if (ticker?.isActive == true) return
    ticker = scope.launch {
      while (wantsPlay || sleepTimer.active) {
        val now = SystemClock.elapsedRealtime()
        if (sleepTimer.consumeExpiry(now)) sleepNow()
        player.volume = sleepTimer.volumeMultiplier(now)
        // The wait is clamped to 50 ms to 1 s, and 1 s is used when the timer names no wake time.
        delay(sleepTimer.wakeDelayMs(now)?.coerceIn(50, 1_000) ?: 1_000)
      }
    }
  }

  // ---- Audio focus and calls ----

  internal fun acquireFocus() {
    // One focus request is held at a time, and releaseFocus clears it.
    if (focusRequest != null) return
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
      .setOnAudioFocusChangeListener { change ->
        when (change) {
          // A permanent loss pauses without any later resume.
          AudioManager.AUDIOFOCUS_LOSS -> pauseReading(false)
          // The resume flag is set only when playback was wanted, so a transient loss while paused
          // changes nothing.
          AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (wantsPlay) {
            resumeAfterFocus = true
            pauseReading(false)
          }
          // A regained focus resumes only playback that a transient loss paused.
          AudioManager.AUDIOFOCUS_GAIN -> if (resumeAfterFocus) {
            resumeAfterFocus = false
            play()
          }
        }
      }.build()
    focusRequest = request
    getSystemService(AudioManager::class.java).requestAudioFocus(request)
  }

  internal fun releaseFocus() {
    val request = focusRequest ?: return
    focusRequest = null
    getSystemService(AudioManager::class.java).abandonAudioFocusRequest(request)
  }

  private fun watchAudioMode() {
    // addOnModeChangedListener exists only from API 31, so older devices get no call-driven
    // pauses.
    if (android.os.Build.VERSION.SDK_INT < 31) return
    val listener = AudioManager.OnModeChangedListener(::audioModeChanged)
    modeListener = listener
    getSystemService(AudioManager::class.java).addOnModeChangedListener(mainExecutor, listener)
  }

  /** A call pauses the reading, and its end resumes it when the reading was paused by the call. */
  internal fun audioModeChanged(mode: Int) {
    // The policy gets the mode, the play intent and the focus flag, and returns whether to pause,
    // resume or do nothing.
    when (calls.onAudioMode(mode, wantsPlay, resumeAfterFocus)) {
      CallInterruptionPolicy.Decision.PAUSE -> pauseReading(false)
      CallInterruptionPolicy.Decision.RESUME -> play()
      CallInterruptionPolicy.Decision.NONE -> Unit
    }
  }

  // ---- Voices ----

  internal suspend fun voices(): String = systemSpeech.voices()

  /** Speaks a short sample in the selected voice (system or neural) and waits until it has played. */
  internal suspend fun previewVoice() {
    // The path and voice are captured before suspending, so a later configure does not switch the
    // preview voice partway through.
    val system = desiredVoice(prefs) == SYSTEM
    val adapter = neural
    voicePreview.run(
      prefs.optString("previewMode", "duck"),
      1f,
      synthesize = { file -> previewVoiceSample(system, adapter, file) },
      cancel = { if (system) systemSpeech.stop() else adapter.cancelSynthesis() },
    )
  }

  internal fun cancelVoicePreview() = voicePreview.cancel()

  /** Makes [voice] ready to speak now; a voice that is not installed is refused. */
  internal suspend fun prepareNeural(voice: EnhancedVoice): JSONObject {
    // A voice that is not available throws IllegalStateException. Warming runs on the IO
    // dispatcher under the voice's monitor.
    check(voice.available()) { "Download the offline voice first." }
    withContext(Dispatchers.IO) { synchronized(voice) { voice.warm() } }
    return voice.status()
  }

  internal suspend fun warmVoiceForPreparation(voiceId: String): String {
    val rules = SpeechPronunciation.rules(plan ?: JSONObject())
    val voice = if (VoiceLadderPolicy.tierOf(voiceId) == VoiceLadderPolicy.Tier.SUPERTONIC) {
      ladder.warmSupertonic(rules)
      ladder.supertonic(rules)
    } else {
      withContext(Dispatchers.IO) { synchronized(neural) { neural.warm() } }
      neural
    }
    // Reports warm as true for any voice except the ladder's Supertonic voice, which reports
    // ladder.supertonicWarm.
    return voice.status().put("warm", voice !== ladder.supertonicVoice || ladder.supertonicWarm).toString()
  }

  internal fun cancelPreparationWarm(voiceId: String) {
    // Supertonic is released through the ladder; any other tier releases the selected neural voice
    // on the IO dispatcher.
    if (VoiceLadderPolicy.tierOf(voiceId) == VoiceLadderPolicy.Tier.SUPERTONIC) ladder.releaseSupertonicIdle()
    else scope.launch(Dispatchers.IO) { synchronized(neural) { neural.releaseIdle() } }
  }

  internal suspend fun warmLiveVoice(): String {
    val rules = SpeechPronunciation.rules(plan ?: JSONObject())
    // The live tier may be null, which is reported as JSON null.
    val live = VoiceLadderPolicy.liveTier(ladder.supertonic(rules).available())
    if (live == VoiceLadderPolicy.Tier.SUPERTONIC) ladder.warmSupertonic(rules)
    return JSONObject().put("tier", live?.model ?: JSONObject.NULL).put("warm", ladder.supertonicWarm).toString()
  }

  /** Runs the full-pipeline validation of each installed ladder voice that still needs one, and reports the tiers. */
  internal suspend fun validateLadderVoices(): String {
    val rules = SpeechPronunciation.rules(plan ?: JSONObject())
    val tiers = JSONArray()
    for (tier in VoiceLadderPolicy.downloadOrder) {
      // Pocket is the selected voice, or one made for this check.
      val own = tier == VoiceLadderPolicy.Tier.POCKET && NeuralVoiceSelection.from(prefs).model != tier.model
      val voice = when {
        tier == VoiceLadderPolicy.Tier.SUPERTONIC -> ladder.supertonic(rules)
        own -> requireNotNull(EnhancedVoiceFactory.create(this, NeuralVoiceSelection(tier.model, null))).apply { configurePronunciations(rules) }
        else -> neural
      }
      try {
        // A PocketVoice answers for the plan's assets; other voices report isInstalled.
        val installed = (voice as? PocketVoice)?.installedForPlan() ?: voice.isInstalled
        // The benchmark runs under a processing lease, and only for a voice that is installed but
        // not yet available.
        if (installed && !voice.available()) {
          NeuralProcessingService.withLease(this, "Testing offline voice", voice) { withContext(Dispatchers.IO) { synchronized(voice) { voice.benchmark() } } }
        }
        tiers.put(JSONObject().put("model", tier.model).put("installed", installed).put("available", voice.available()).put("eligible", voice.eligible()))
      } finally {
        // Only a voice created for this check is released; the ladder's voice and the selected
        // voice stay loaded.
        if (own) voice.release()
      }
    }
    // ready is true only when every tier is available.
    return JSONObject().put("tiers", tiers).put("ready", (0 until tiers.length()).all { tiers.getJSONObject(it).getBoolean("available") }).toString()
  }

  internal fun cancelPreparation() {
    NeuralProcessingService.cancelUsing(neural)
    prefetch?.cancel()
  }

  internal fun neuralStatus(): String = neural.status().put("catalog", NeuralVoiceSelection.catalog()).toString()

  internal suspend fun removeNeural() {
    // For a PocketVoice, the French assets are removed as well, each under its own removal.
    NeuralDownloadCoordinator.withRemoval(this, NeuralVoiceSelection.from(prefs).model) { synchronized(neural) { neural.remove() } }
    (neural as? PocketVoice)?.let { NeuralDownloadCoordinator.withRemoval(this, PocketFrenchAssets.MODEL) { synchronized(it) { it.removeFrench() } } }
  }

  /** Removes the downloaded voices that neither the selected voice nor the ladder uses. */
  internal suspend fun removeUnusedVoices(): String {
    // The ladder's models and the selected model are kept.
    val keep = VoiceLadderPolicy.models + NeuralVoiceSelection.from(prefs).model
    val removed = JSONArray()
    NeuralVoiceSelection.descriptors.map { it.model }.filter { it !in keep }.forEach { model ->
      val voice = requireNotNull(EnhancedVoiceFactory.create(this, NeuralVoiceSelection.from(JSONObject().put("neuralModel", model))))
      // Only installed voices are removed and listed in the result.
      if (voice.status().optBoolean("installed")) {
        NeuralDownloadCoordinator.withRemoval(this, model) { voice.remove() }
        removed.put(model)
      }
    }
    return JSONObject().put("removed", removed).toString()
  }

  internal suspend fun clearGeneratedAudio(): String {
    val (files, bytes) = withContext(Dispatchers.IO) { clearGeneratedAudioRemoved(this@ReaderPlaybackService) }
    return JSONObject().put("files", files).put("bytes", bytes).toString()
  }

  internal suspend fun pocketReadyDocuments(): String = JSONArray(ladderStore.documents()).toString()

  /** Generates the Pocket audio of [prepared] ahead of playback, under a processing lease. */
  internal suspend fun prefetchPocket(prepared: PreparedPlan): String {
    val target = neural
    val rules = SpeechPronunciation.rules(prepared.json)
    // A new prefetch cancels the previous one.
    prefetch?.cancel()
    // PocketPrefetchWork writes its progress into these refs, so the result reports what was done
    // even when the job is cancelled.
    val index = IntRef()
    val offset = IntRef()
    val bytes = LongRef()
    val generatedMs = LongRef()
    val chunkCount = IntRef()
    val keys = mutableListOf<String>()
    val id = prepared.documentId
    // Held as a result, so a failed prefetch rejects the call instead of escaping the scope.
    val job = scope.async {
      NeuralProcessingService.withLease(this@ReaderPlaybackService, "Preparing offline voice", target) {
        PocketPrefetchWork(prepared.json.optJSONArray("units") ?: JSONArray(), prepared.json, index, this, epoch,
          this@ReaderPlaybackService, target, offset, bytes, generatedMs, keys, chunkCount, id, rules).run()
        // Keys are retained only when the work returns normally.
        ladderStore.retainDocument(id, keys)
      }
    }
    prefetch = job
    prefetchDocumentId = id
    // join waits without throwing, so finishPrefetch runs on success, failure and cancellation
    // alike.
    job.join()
    finishPrefetch(target, job)
    // A failure is rethrown to the caller. Cancellation is not, and instead appears as complete
    // false.
    runCatching { job.await() }.exceptionOrNull()?.takeIf { it !is kotlinx.coroutines.CancellationException }?.let { throw it }
    return JSONObject().put("documentId", id).put("chunks", chunkCount.element).put("bytes", bytes.element)
      .put("audioMs", generatedMs.element).put("complete", !job.isCancelled).toString()
  }

  // ---- Measurements and diagnostics ----

  internal fun record(event: JSONObject) {
    synchronized(records) {
      records.addLast(event)
      // Once 200 events are held, each new event drops the oldest.
      while (records.size > RECORDS) records.removeFirst()
    }
    measurements.record(event)
  }

  /**
   * Every event carries the elapsedRealtime at which it was made.
   */
  private fun event(name: String) = JSONObject().put("event", name).put("elapsedRealtime", SystemClock.elapsedRealtime())

  internal fun beginMeasurement(item: MediaItem?, positionMs: Long) = tracker.begin(item, positionMs)

  internal fun finishMeasurement(complete: Boolean) = tracker.finish(complete)

  internal fun transitionMeasurement(item: MediaItem?, reason: Int, positionMs: Long) = tracker.transition(item, reason, positionMs)

  internal fun updateMeasurement(playing: Boolean) = tracker.update(playing)

  internal fun updateStalls() = stalls.update(SystemClock.elapsedRealtime(), wantsPlay, player.isPlaying, producer?.isRunning() == true)

  internal fun diagnostics(): String = JSONObject()
    .put("state", state())
    .put("measurements", measurements.snapshot())
    .put("stalls", JSONObject().put("events", stalls.events).put("durationMs", stalls.durationMs(SystemClock.elapsedRealtime())))
    .put("queue", queueSnapshot())
    .put("events", synchronized(records) { JSONArray(records.toList()) })
    .toString()

  /**
   * Kotlin's toByteArray encodes UTF-8, so a key depends only on the text.
   */
  private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
