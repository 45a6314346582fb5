package expo.modules.readerengine

import android.content.Context
import android.os.SystemClock
import kotlin.jvm.Volatile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The lazily-initialised synthesis engines for the ladder's Fast and Supertonic tiers.
 *
 * Each getter creates its engine if absent and refreshes its pronunciations when it already
 * exists.
 */
internal class LadderVoices(
    private val context: Context,
    private val scope: CoroutineScope,
    private val record: (JSONObject) -> Unit,
) {
    var fastVoice: EnhancedVoice? = null
    var supertonicVoice: EnhancedVoice? = null

    // Memoises warming of the Supertonic engine.
    @Volatile
    var supertonicWarm = false
    private var supertonicWarmJob: Job? = null

    fun cancelSynthesis() {
        fastVoice?.cancelSynthesis()
        supertonicVoice?.cancelSynthesis()
    }

    fun fast(rules: Map<String, String>): EnhancedVoice {
        // An existing engine takes the new rules; a new one gets them before it is stored.
        fastVoice?.configurePronunciations(rules)
        return fastVoice ?: KittenOnnxVoice(
            context,
            1.5f,
            4,
        ).also {
            it.configurePronunciations(rules)
            fastVoice = it
        }
    }

    /**
     * Drops the Fast engine so the next [fast] call builds a new one.
     */
    fun forgetFast() {
        fastVoice?.cancelSynthesis()
        fastVoice = null
    }

    fun supertonic(rules: Map<String, String>): EnhancedVoice {
        supertonicVoice?.configurePronunciations(rules)
        return supertonicVoice ?: SupertonicOnnxVoice(context, VoiceLadderPolicy.Tier.SUPERTONIC.model).also {
            it.configurePronunciations(rules)
            supertonicVoice = it
        }
    }

    fun warmSupertonic(rules: Map<String, String>) {
        if (supertonicWarm) return
        // A warm already in flight is not started twice.
        if (supertonicWarmJob?.isActive == true) return
        val voice = supertonic(rules)
        // An unavailable engine is not warmed and supertonicWarm stays false, so a later call
        // tries again.
        if (!voice.available()) return
        supertonicWarmJob = scope.launch(Dispatchers.IO) {
            val started = SystemClock.elapsedRealtime()
            try {
                voice.warm()
                // Stops a warm cancelled part-way, e.g. by releaseSupertonicIdle, from setting
                // supertonicWarm back to true after it was cleared.
                ensureActive()
                supertonicWarm = true
                withContext(Dispatchers.Main) {
                    record(JSONObject().put("event", "ladder_supertonic_warm")
                        .put("elapsedMs", SystemClock.elapsedRealtime() - started))
                }
            } catch (cancelled: CancellationException) {
                // CancellationException is an Exception, so it is rethrown here; otherwise a
                // cancelled warm would be recorded as a failure and the job would not end
                // cancelled.
                throw cancelled
            } catch (error: Exception) {
                // Warming is best-effort; a failure is only recorded.
                withContext(Dispatchers.Main) {
                    record(JSONObject().put("event", "ladder_supertonic_warm_failed")
                        .put("errorType", error.javaClass.simpleName))
                }
            }
        }
    }

    /**
     * Which model [adapter] runs, or null when the ladder does not own it.
     */
    fun modelOf(adapter: EnhancedVoice): String? = when {
        // Identity checks: only the exact instances held here match, not other equal engines.
        adapter === fastVoice -> "kitten-nano-0.8-fp32-bella"
        adapter === supertonicVoice -> VoiceLadderPolicy.Tier.SUPERTONIC.model
        else -> null
    }

    /** Call after a synthesis actually ran on [adapter]; a Supertonic run marks it warm. */
    fun noteSynthesized(adapter: EnhancedVoice) {
        // Marks warm without a warm job, so a later warmSupertonic returns at once.
        if (adapter === supertonicVoice) supertonicWarm = true
    }

    /**
     * Cancels all synthesis and any Supertonic warm, then fully releases both engines.
     */
    fun releaseAll() {
        fastVoice?.cancelSynthesis()
        supertonicWarmJob?.cancel()
        // These releases run in their own scope, so they still run even if [scope] has been
        // cancelled.
        supertonicVoice?.let { engine ->
            engine.cancelSynthesis()
            // Launched outside [scope].
            CoroutineScope(Dispatchers.IO).launch { engine.release() }
        }
        fastVoice?.let { engine ->
            CoroutineScope(Dispatchers.IO).launch { engine.release() }
        }
    }

    /**
     * Cancels any Supertonic warm and frees the engine's idle session. Also forgets
     * [supertonicWarm], so the next use warms from a clean start.
     */
    fun releaseSupertonicIdle() {
        supertonicWarmJob?.cancel()
        supertonicWarmJob = null
        supertonicWarm = false
        supertonicVoice?.let { engine ->
            engine.cancelSynthesis()
            // Locked on the engine while its idle session is released.
            scope.launch(Dispatchers.IO) { synchronized(engine) { engine.releaseIdle() } }
        }
    }

    /**
     * Frees the Fast engine's idle session off the main thread, unless [scope] was cancelled first.
     */
    fun releaseFastIdle() {
        val engine = fastVoice ?: return
        scope.launch(Dispatchers.IO) {
            synchronized(engine) {
                // Checked under the lock, so a cancellation that lands before the lock is taken
                // skips the release.
                ensureActive()
                engine.releaseIdle()
            }
        }
    }
}
