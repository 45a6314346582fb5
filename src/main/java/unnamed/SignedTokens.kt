package unnamed

import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jose.util.JSONObjectUtils
import com.nimbusds.jwt.util.DateUtils
import java.text.ParseException
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

/** A compact JWS split into its parts; its signature state moves from SIGNED to VERIFIED. */
class SignedToken(headerPart: Base64URL, payloadPart: Base64URL, val signature: Base64URL) {
  val header: JWSHeader = JWSHeader.parse(headerPart)
  val payload = Payload(payloadPart)
  val signingInput = "$headerPart.$payloadPart"
  val state = AtomicReference(JWSObject.State.SIGNED)
  var cachedClaims: TokenClaims? = null
}

/** The claims of a token, read by name; a claim of the wrong type is a parse error. */
class TokenClaims(val claims: Map<String, Any?>) {
  fun stringClaim(name: String): String? = when (val value = claims[name]) {
    null, is String -> value as String?
    else -> throw ParseException("The $name claim is not a string", 0)
  }

  @Suppress("UNCHECKED_CAST")
  fun audience(): List<String>? = when (val value = claims["aud"]) {
    null -> null
    is String -> listOf(value)
    is List<*> -> value as List<String>
    else -> throw ParseException("The aud claim is not a list", 0)
  }
}

/** Reads JSON object members with the types token claims need. */
object JsonFields {
  fun parseObject(sizeLimit: Int, text: String): Map<String, Any?> = JSONObjectUtils.parse(text, sizeLimit)

  fun <T> getTyped(json: Map<String, Any?>, key: String, type: Class<T>): T = type.cast(json[key])

  fun getStringList(key: String, json: Map<String, Any?>): List<String> = JSONObjectUtils.getStringList(json, key)

  fun getDate(key: String, json: Map<String, Any?>): Date? =
    (json[key] as? Number)?.let { EpochDates.fromSeconds(it.toLong()) }
}

object EpochDates {
  fun fromSeconds(seconds: Long): Date = DateUtils.fromSecondsSinceEpoch(seconds)
}

object ParseErrors {
  fun fail(message: String): Nothing = throw ParseException(message, 0)
}

object Encodings {
  val utf8 = Charsets.UTF_8
}
