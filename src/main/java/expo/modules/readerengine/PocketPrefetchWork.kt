/*
 * Walks a document's units in order, cuts them into speech chunks and renders each chunk's audio
 * to the service cache ahead of playback with one target voice. Progress lives in caller-owned Ref
 * holders and the keys list, so a later run() resumes where this one stopped. Each pass checks
 * cancellation and supersession, moves the cursor, builds a Chunk, derives its cache key and
 * generates, trims and publishes audio and a JSON timing file only when no cached audio matches.
 * Sizes are checked against a 224 MiB budget, and kept keys are retained every 8 chunks.
 */
package expo.modules.readerengine

import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Ref fields are shared with the caller, so cursor and counter changes made here stay visible
 * after run returns or throws.
 */
internal class PocketPrefetchWork(
  private val units: JSONArray,
  private val document: JSONObject,
  private val index: IntRef,
  private val scope: CoroutineScope,
  private val generation: Int,
  private val service: ReaderPlaybackService,
  private val target: EnhancedVoice,
  private val offset: IntRef,
  private val bytes: LongRef,
  private val generatedMs: LongRef,
  private val keys: MutableList<String>,
  private val chunks: IntRef,
  private val id: String,
  private val rules: Map<String, String>,
) {
  suspend fun run() {
    val total = units.length()
    // Caps a chunk at the smaller of 3000 and one below the platform's TTS input limit; a 4000
    // limit gives 3000, a 2000 limit gives 1999.
    val maxChunk = min(3000, TextToSpeech.getMaxSpeechInputLength() - 1)
    val documentLanguage = SpeechLanguage.of(document)
    val languages =
      (0 until total).map { SpeechLanguage.passage(units.getJSONObject(it).optString("language"), documentLanguage) }
    // Computed once, on the main dispatcher, with the empty language removed; span looks passages
    // up in this map by language.
    val unsupported = withContext(Dispatchers.Main.immediate) {
      service.ladderUnsupportedPassages(
        languages.toSet() - "",
        documentLanguage,
      )
    }
    while (index.element < total) {
      scope.ensureActive()
      // Identity check: a different neural voice instance, or an epoch that moved past this
      // generation, ends the run with an IllegalStateException.
      if (generation != service.epoch || target !== service.neural) error("Pocket prefetch superseded.")
      // Only the "device" reason cancels; any other non-null reason lets the loop carry on.
      service.prefetchBlocked()?.takeIf { it == "device" }
        ?.let { throw CancellationException("Pocket prefetch paused for the device.") }
      // Moves the cursor to the next position span can start from; if that reaches total, the
      // continue re-tests the loop condition and the loop ends.
      val startPosition = SpeechChunker.cursor(units, index.element, offset.element, total, emptySet())
      index.element = startPosition.first
      offset.element = startPosition.second
      if (index.element >= total) continue
      val draft = checkNotNull(SpeechChunker.span(
        units,
        total,
        emptySet(),
        index.element,
        offset.element,
        null,
        maxChunk,
        unsupportedFor = {
        unsupported[SpeechLanguage.passage(it, documentLanguage)]
      }))
      index.element = draft.nextIndex
      offset.element = draft.nextOffset
      // The cursor has already advanced, so skipped drafts are never retried.
      if (draft.text.isEmpty() || draft.foreign == true) continue
      val language = SpeechLanguage.passage(draft.language, documentLanguage)
      // An empty language stands for the document language and is never skipped here.
      if (language.isNotEmpty() && !target.speaks(language)) continue
      val chunk = Chunk(
        parts = draft.parts.map {
          Part(
            unitId = it.unitId, order = it.order, charStart = it.charStart,
            charEnd = it.charEnd, tokenStart = it.tokenStart,
            sourceCharStart = it.sourceCharStart, sourceCharEnd = it.sourceCharEnd,
            mapped = it.mapped,
          )
        },
        text = draft.text, multiplier = 1.0, sampleRate = 22050, voice = "enhanced-offline",
        nextOffset = offset.element, language = language,
      )
      val generationLanguage = language.ifEmpty { documentLanguage }
      val key: String
      // Rules and key are set under one lock on target so another thread can't change the
      // pronunciations between the two calls.
      synchronized(target) {
        target.configurePronunciations(rules)
        key = service.cacheKey(chunk, "enhanced-offline", target)
      }
      val audio = File(service.cache, "$key.wav")
      // Pins the key for this pass; the outer finally releases it on every exit, including throws.
      service.retainCache(key)
      try {
        if (service.cachedAudio(audio, chunk) == null) {
          // The generation in the part names keeps runs of different generations from writing to
          // the same files.
          val temp = File(service.cache, "$key.prefetch-$generation.part.wav")
          val metadata = File(service.cache, "$key.prefetch-$generation.part.json")
          try {
            val started = SystemClock.elapsedRealtime()
            val generated =
              withContext(Dispatchers.IO) { service.generateForPocket(target, language, chunk, temp, rules) }
            scope.ensureActive()
            // Re-checked because the epoch may have moved during the slow generation.
            check(generation == service.epoch)
            val trimmed = withContext(Dispatchers.IO) { service.trimForPocket(temp) }
            scope.ensureActive()
            check(trimmed.durationMs > 0)
            // Early check on the unpublished file; the check after publishing covers the final
            // sizes.
            if (bytes.element + temp.length() > 224L * 1024 * 1024) {
              error("Pocket audio for this document exceeds its storage budget.")
            }
            try {
              metadata.writeText(
                JSONObject()
                  .put("documentId", id)
                  .put("sampleRate", trimmed.sampleRate)
                  .put("leadingFrames", trimmed.leadingFrames)
                  .put(
                    "ranges",
                    JSONArray(
                      generated.timings.map {
                        JSONObject().put("start", it.start).put("end", it.end)
                          .put("frame", it.frame)
                      },
                    ),
                  ).toString(),
              )
            } catch (failure: IOException) {
              // Any IOException leaves as a GeneratedAudioStorageException, never wrapped twice.
              throw if (failure is GeneratedAudioStorageException) failure else GeneratedAudioStorageException(failure)
            }
            service.publishAudio(temp, audio)
            service.publishAudio(metadata, File(service.cache, "$key.json"))
            service.notePocketRate(trimmed.durationMs, SystemClock.elapsedRealtime() - started, generationLanguage)
            generatedMs.element += trimmed.durationMs
            NeuralProcessingService.updateProgress(
              "Preparing offline voice", document.optString("title"), index.element.toLong(), total.toLong(),
            )
            withContext(Dispatchers.Main.immediate) { service.reportPocketRate(generationLanguage, started, trimmed) }
          } finally {
            // Runs whether the steps above finished or threw, so part files don't linger.
            temp.delete()
            metadata.delete()
          }
        }
        // Count both the audio and its timing metadata against the document's budget.
        bytes.element += audio.length() + File(service.cache, "$key.json").length()
        // Cache hits count too; the limit is 234,881,024 bytes.
        if (bytes.element > 224L * 1024 * 1024) {
          error("Pocket audio for this document exceeds its storage budget.")
        }
        keys.add(key)
        // Increments first: going from 7 to 8 retains all keys gathered so far.
        if (++chunks.element % 8 == 0) {
          service.ladderStore.retainDocument(id, keys)
        }
      } finally {
        service.releaseCache(key)
      }
      // Lets other coroutines run between chunks.
      yield()
    }
  }
}
