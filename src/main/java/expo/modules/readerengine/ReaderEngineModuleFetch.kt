/*
 * Sends one HTTP request to an allowed host through the module's OkHttp client and returns a JSON
 * object with the status, the streamed body and any retry-after value. As the request advances,
 * the caller's Ref holders are written: the call is stored and bound to the attempt, then the
 * phase moves through EXECUTE, READ_BODY and CONSTRUCT_RESULT. A caller catching an exception can
 * read these holders to see how far the request got. Diagnostics I/O timing is finished on every
 * exit.
 */
package expo.modules.readerengine

import android.net.Uri
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ReaderEngineModule.fetchResponse(url: String, headers: String, method: String, body: String, call: Ref.ObjectRef<Any?>, attempt: RequestCancellationRegistry.Attempt, phase: Ref.ObjectRef<NetworkRequestFailure.Phase>, diagnostics: ReaderHttpDiagnostics, streamProgress: ResponsesBodyCollector.Progress, headersReceived: Ref.BooleanRef, httpStatus: Ref.ObjectRef<Int?>): JSONObject {
    // Set as soon as the call exists, because the body-read cancellation check needs a non-null
    // Call.
    var activeCall: Call? = null
    try {
        val uri = Uri.parse(url)
        // The API and sign-in servers, each one setting that defaults to its HTTPS address.
        val api = Uri.parse(System.getProperty("audioreading.apiUrl") ?: "https://api.openai.com")
        val auth = Uri.parse(System.getProperty("audioreading.authUrl") ?: "https://auth.openai.com")
        // Only HTTPS requests to the allowed hosts are forwarded.
        require(
            uri.scheme ==
                api.scheme && uri.host in hashSetOf(
                api.host,
                auth.host,
            ),
        )
        // Every key of the headers JSON becomes a request header; malformed JSON throws
        // JSONException to the caller.
        val parsed = JSONObject(headers)
        return Request.Builder().url(url)
            .apply { parsed.keys().forEach { name -> addHeader(name, parsed.getString(name)) } }
            .apply {
                // A GET keeps the builder's default method and has no body. Any other method sends
                // the body with the media type taken from Content-Type, defaulting to
                // application/json.
                if (method != "GET") {
                    method(
                        method,
                        body.toRequestBody(parsed.optString("Content-Type", "application/json").toMediaTypeOrNull()),
                    )
                }
            }
            .build()
            .let { http.newCall(it) }
            .also { newCall ->
                activeCall = newCall
                call.element = newCall
                // The call is bound before execute so that cancelling the attempt can stop the
                // in-flight call.
                requests.bind(attempt, CancelActiveCall(newCall))
                phase.element = NetworkRequestFailure.Phase.EXECUTE
            }
            .execute()
            .use {
                // Protocol, header receipt and status are recorded before the body is read, so a
                // failure while streaming still reports them.
                streamProgress.headers(it.protocol.toString())
                headersReceived.element = true
                httpStatus.element = it.code
                phase.element = NetworkRequestFailure.Phase.READ_BODY
                // Only the API host's /v1/responses gets this flag; reading stops once the attempt
                // or the call is cancelled.
                val streamedBody = ResponsesBodyCollector.read(diagnostics.observe(it.body), uri.host == api.host && uri.path == "/v1/responses", streamProgress, ResponseBodyCancellationCheck(attempt, activeCall!!))
                phase.element = NetworkRequestFailure.Phase.CONSTRUCT_RESULT
                // Other response headers are dropped.
                JSONObject().put("status", it.code).put("body", streamedBody)
                    .put(
                        "headers",
                        JSONObject().apply {
                            // Oversized Retry-After values are replaced by Int.MAX_VALUE.
                            it.header("Retry-After")?.trim()?.let { value ->
                                put("retry-after", if (value.length > 256) "2147483647" else value)
                            }
                        },
                    )
            }
        }
    finally { diagnostics.finishIo(readerForeground.takeIf { readerForegroundKnown }) }
}
