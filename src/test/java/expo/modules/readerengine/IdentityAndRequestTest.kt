/*
 * Tests the identity token check and the request proxy through the host's ReaderEngine calls, with
 * one MockWebServer serving both the key set and the proxied API paths. The dispatcher looks up
 * each request's path in the answers map, so every test registers its responses before calling,
 * and an unregistered path gets 404. Both base URL properties point at the server from
 * construction until end() clears them. The key generated here is the one published as the JWKS,
 * so tokens from token() verify unless a test passes another signer.
 */
package expo.modules.readerengine

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import examples.Host
import examples.ReaderHostApplication
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The identity check (J31) and the request proxy (J32), against a local server that stands for both. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class IdentityAndRequestTest {
  private val host = Host {}.apply { start() }
  private val answers = mutableMapOf<String, () -> MockResponse>()
  private val server = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
      // Only the encoded path chooses the answer, so the method and query string make no
      // difference. The lambda runs for each request, which builds a new MockResponse every time.
      override fun dispatch(request: RecordedRequest) = answers[request.requestUrl!!.encodedPath]?.invoke() ?: MockResponse().setResponseCode(404)
    }
    start()
  }
  private val base = server.url("/").toString().trimEnd('/')
  private val key = RSAKeyGenerator(2048).keyID("k1").generate()

  /**
   * Runs after the property initializers above, so server, base and key already exist when the
   * properties and the key set answer are set.
   */
  init {
    System.setProperty("audioreading.authUrl", base)
    System.setProperty("audioreading.apiUrl", base)
    answers["/.well-known/jwks.json"] = { MockResponse().setBody(JWKSet(key.toPublicJWK()).toString()) }
  }

  @After
  fun end() {
    host.shutdown()
    server.shutdown()
    System.clearProperty("audioreading.authUrl")
    System.clearProperty("audioreading.apiUrl")
  }

  /**
   * By default every claim passes: the audience and nonce match validate()'s defaults and the
   * expiry is ten minutes ahead. The claims block runs after these defaults, so it can override
   * any of them. A different signer still carries keyID k1, so only its signature differs.
   */
  private fun token(signer: RSAKey = key, claims: JWTClaimsSet.Builder.() -> Unit = {}): String {
    val set = JWTClaimsSet.Builder().issuer("https://auth.openai.com").audience("app_client").subject("user-42")
      .claim("email", "reader@example.com").claim("nonce", "n-1").expirationTime(Date(System.currentTimeMillis() + 600_000)).apply(claims).build()
    return SignedJWT(JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(), set).apply { sign(RSASSASigner(signer)) }.serialize()
  }

  private fun validate(token: String, clientId: String = "app_client", nonce: String = "n-1") =
    host.call("ReaderEngine.validateIdentity", JSONArray(listOf(clientId, token, nonce)))

  private fun request(url: String, id: String = "r-1", method: String = "GET", body: String = "") =
    host.call("ReaderEngine.request", JSONArray(listOf(url, method, "{}", body, id))).value.let { JSONObject(it as String) }

  private fun JSONObject.failure() = getJSONObject("failure").let { "${it.getString("category")}/${it.getString("phase")}" }

  @Test
  fun givesTheSubjectAndEmailOfAGoodToken() {
    assertEquals("""{"sub":"user-42","email":"reader@example.com"}""", validate(token()).value)
  }

  @Test
  fun refusesATokenThatFailsACheck() {
    val refused = listOf(
      validate(token(), nonce = "n-2"),
      validate(token(), clientId = "other_client"),
      validate(token { issuer("https://sign-in.example") }),
      validate(token { expirationTime(Date(System.currentTimeMillis() - 1_000)) }),
      validate(token(signer = RSAKeyGenerator(2048).keyID("k1").generate())),
    )
    // distinct() reduces the five category prefixes to one element only if every refusal failed
    // with the same category. A null failure would add a second element.
    assertEquals(listOf("CHATGPT_IDENTITY"), refused.map { it.failure?.substringBefore(':') }.distinct())
  }

  private val events = "data: {\"type\":\"response.output_text.delta\",\"delta\":\"Hi\"}\n\ndata: {\"type\":\"response.completed\"}\n\n"

  @Test
  fun returnsTheBodyAndAnEventStreamUpToItsLastEvent() {
    // The stream stays open after its last event (it declares more than it sends): the body returns without waiting.
    answers["/v1/responses"] = { MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events).setHeader("Content-Length", 100_000) }
    answers["/v1/models"] = { MockResponse().setResponseCode(429).setHeader("Retry-After", "7").setBody("""{"error":"busy"}""") }

    assertEquals(events, request("$base/v1/responses", method = "POST", body = """{"input":"Hi"}""").getString("body"))
    val busy = request("$base/v1/models")
    assertEquals(listOf(429, """{"error":"busy"}""", "7"), listOf(busy.getInt("status"), busy.getString("body"), busy.getJSONObject("headers").getString("retry-after")))
  }

  @Test
  fun refusesOtherHostsAndClassifiesEachFailure() {
    answers["/v1/responses"] = { MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.substringBefore("data: {\"type\":\"response.completed")) }

    val cutShort = request("$base/v1/responses", method = "POST")
    // The three failures, in order: a host other than the server, refused during setup; the event
    // stream cut before its last event, which fails while its body is read; and port 1 on the
    // server's host, which fails while executing.
    val failures = listOf(request("https://elsewhere.example/v1/models"), cutShort, request("${base.substringBeforeLast(':')}:1/v1/models"))
    assertEquals(listOf("request_setup/setup", "io_other/read_body", "connection/execute"), failures.map { it.failure() })
    // The status that did arrive and the diagnostics are reported with the failure.
    val failure = cutShort.getJSONObject("failure")
    // The top-level status stays 0 even though a 200 arrived, because that status is reported only
    // as httpStatus inside the failure.
    assertEquals(listOf(0, 200, true), listOf(cutShort.getInt("status"), failure.getInt("httpStatus"), failure.getJSONObject("httpDiagnostics").has("bridgeEndElapsedMs")))
  }

  @Test
  fun cancelsARequestInFlightOrBeforeItStarts() {
    // The body stalls after its first bytes.
    answers["/v1/slow"] = { MockResponse().setBody("partial").setHeader("Content-Length", 100) }
    // begin returns before the call settles, so the request can be cancelled while its body is
    // still pending. takeRequest waits until the server has received it.
    val inFlight = host.begin("ReaderEngine.request", JSONArray(listOf("$base/v1/slow", "GET", "{}", "", "r-1")))
    server.takeRequest(5, TimeUnit.SECONDS)
    host.idle(100)
    host.call("ReaderEngine.cancelRequest", JSONArray(listOf("r-1")))
    // Idles in 50 ms steps, at most 100 times, until the cancelled call settles.
    repeat(100) { if (!inFlight.settled) host.idle(50) }
    // r-2 is cancelled before any request uses that id, and the later request with it still ends
    // as cancelled at execute.
    host.call("ReaderEngine.cancelRequest", JSONArray(listOf("r-2")))

    assertEquals("cancelled", JSONObject(inFlight.value as String).failure().substringBefore('/'))
    assertEquals("cancelled/execute", request("$base/v1/slow", "r-2").failure())
  }
}
