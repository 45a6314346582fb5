/*
 * Runs the fetch on the IO dispatcher and resolves the promise with a JSON string whenever an
 * Exception occurs, so the promise is never rejected for one. On success the response gains
 * httpDiagnostics. On failure the result has status 0, an empty body, and a failure object
 * classified from the recorded phase, headers flag, status, elapsed time and stream progress.
 */
package expo.modules.readerengine

import android.os.SystemClock
import expo.modules.kotlin.Promise
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import org.json.JSONObject

internal suspend fun ReaderEngineModule.runRequest(url: String, headers: String, method: String, body: String, attempt: RequestCancellationRegistry.Attempt, call: Ref.ObjectRef<Any?>, phase: Ref.ObjectRef<NetworkRequestFailure.Phase>, headersReceived: Ref.BooleanRef, httpStatus: Ref.ObjectRef<Int?>, startedAt: Long, streamProgress: ResponsesBodyCollector.Progress, diagnostics: ReaderHttpDiagnostics, promise: Promise) {
    try {
        withContext(Dispatchers.IO) { fetchResponse(url, headers, method, body, call, attempt, phase, diagnostics, streamProgress, headersReceived, httpStatus) }.also { diagnostics.finishBridge(readerForeground.takeIf { readerForegroundKnown }) }.put("httpDiagnostics", JSONObject(diagnostics.safeFields())).toString().also(promise::resolve)
    } catch (error: Exception) {
        diagnostics.finishBridge(readerForeground.takeIf { readerForegroundKnown })
        // The request counts as cancelled if the attempt was cancelled or the stored OkHttp call
        // reports cancellation.
        val cancelledRequest = attempt.cancelled || (call.element as Call?)?.isCanceled() == true
        // Elapsed time uses elapsedRealtime, so startedAt must come from that same clock.
        NetworkRequestFailure.classify(error, cancelledRequest, phase.element, headersReceived.element, httpStatus.element, SystemClock.elapsedRealtime() - startedAt, streamProgress).let { JSONObject().put("status", 0).put("body", "").put("failure", JSONObject(it.safeFields()).put("httpDiagnostics", JSONObject(diagnostics.safeFields()))).toString() }.also(promise::resolve)
    } finally {
        // The attempt is completed on both success and failure.
        requests.complete(attempt)
    }
}
