/*
 * Checks a compact signed identity token and returns its sub and email claims as a JSON string.
 * The token is split on dots, rebuilt as a SignedToken and must use RS256. The key whose id
 * matches the header is then fetched from the issuer's JWKS endpoint over module.http and used to
 * check the RSA signature. After that the payload is parsed into claims, normalized and cached on
 * the token. Issuer, audience, expiry, nonce and subject are each enforced with require, so a
 * failed check throws, while malformed parts are reported through ParseErrors.fail followed by a
 * null return.
 */
package expo.modules.readerengine

import java.text.ParseException
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap

import org.json.JSONObject

import com.nimbusds.jose.util.Base64URL as EncodedPart
import unnamed.Encodings
import unnamed.EpochDates
import unnamed.JsonFields
import com.nimbusds.jose.jwk.JWKSet as KeySet
import unnamed.ParseErrors
import okhttp3.Request
import com.nimbusds.jose.jwk.RSAKey as RsaKeyEntry
import com.nimbusds.jose.crypto.RSASSAVerifier as RsaSignatureVerifier
import com.nimbusds.jose.JWSObject.State as SignatureState
import unnamed.SignedToken
import com.nimbusds.jose.JWSAlgorithm as SigningAlgorithm
import unnamed.TokenClaims
import com.nimbusds.jose.JOSEException as VerificationException

internal suspend fun verifyChatGptToken(
  module: ReaderEngineModule,
  identityToken: String,
  expectedClientId: String,
  expectedNonce: String
): String? {
  // Split the compact serialization into its dot-separated parts
  val compactToken = identityToken.trim()
  // Each later search starts just after the previous dot, so empty parts such as those in "a..c"
  // still count.
  val firstDelimiter = compactToken.indexOf(".")
  if (firstDelimiter == -1) {
    ParseErrors.fail("Invalid serialized unsecured/JWS/JWE object: Missing part delimiters")
    return null
  }
  val secondDelimiter = compactToken.indexOf(".", firstDelimiter + 1)
  if (secondDelimiter == -1) {
    ParseErrors.fail("Invalid serialized unsecured/JWS/JWE object: Missing second delimiter")
    return null
  }
  val thirdDelimiter = compactToken.indexOf(".", secondDelimiter + 1)
  // With no third dot the token has three parts; for example, "a.b.c" gives delimiters 1 and 3 and
  // the parts a, b and c.
  val parts = if (thirdDelimiter == -1) {
    arrayOf(
      EncodedPart(compactToken.substring(0, firstDelimiter)),
      EncodedPart(compactToken.substring(firstDelimiter + 1, secondDelimiter)),
      EncodedPart(compactToken.substring(secondDelimiter + 1))
    )
  } else {
    // A third dot needs a fourth and no fifth, which gives five parts.
    val fourthDelimiter = compactToken.indexOf(".", thirdDelimiter + 1)
    if (fourthDelimiter == -1) {
      ParseErrors.fail("Invalid serialized JWE object: Missing fourth delimiter")
      return null
    }
    if (compactToken.indexOf(".", fourthDelimiter + 1) != -1) {
      ParseErrors.fail("Invalid serialized unsecured/JWS/JWE object: Too many part delimiters")
      return null
    }
    arrayOf(
      EncodedPart(compactToken.substring(0, firstDelimiter)),
      EncodedPart(compactToken.substring(firstDelimiter + 1, secondDelimiter)),
      EncodedPart(compactToken.substring(secondDelimiter + 1, thirdDelimiter)),
      EncodedPart(compactToken.substring(thirdDelimiter + 1, fourthDelimiter)),
      EncodedPart(compactToken.substring(fourthDelimiter + 1))
    )
  }
  // Only three-part signed tokens pass, so "a.b.c.d.e" splits into five parts and stops here.
  if (parts.size != 3) {
    ParseErrors.fail("Unexpected number of Base64URL parts, must be three")
    return null
  }
  val jwsObject = SignedToken(parts[0], parts[1], parts[2])
  // Any algorithm other than RS256 throws IllegalArgumentException, and a missing algorithm fails
  // the cast.
  require((jwsObject.header.algorithm as SigningAlgorithm).name == "RS256")

  // Fetch the published signing keys
  val requestBuilder = Request.Builder()
  // When the audioreading.authUrl system property is set, it replaces the default base before the
  // JWKS path is appended.
  requestBuilder.url((System.getProperty("audioreading.authUrl") ?: "https://auth.openai.com") + "/.well-known/jwks.json")
  val request = requestBuilder.build()
  // The call blocks, and the shown caller runs it on the IO dispatcher; use closes the response
  // after the body is read, and a null body throws.
  val jwkSet = module.http.newCall(request).execute().use { response ->
    KeySet.parse(response.body!!.string())
  }
  val keyId = jwsObject.header.keyID
  // A key matches only when both ids are non-null and equal, so a header without a key id finds
  // none and error throws IllegalStateException.
  val jwk = jwkSet.keys.firstOrNull { key -> key.keyID != null && key.keyID == keyId }
    ?: error("Unknown signing key")
  // The cast throws if the matched key is not an RSA key.
  val verifier = RsaSignatureVerifier(jwk as RsaKeyEntry)

  val verified = synchronized(jwsObject) {
    val state = jwsObject.state
    if (state.get() != SignatureState.SIGNED && state.get() != SignatureState.VERIFIED) {
      throw IllegalStateException("The JWS object must be in a signed or verified state")
    }
    // Checking is allowed only from the SIGNED or VERIFIED state, and non-JOSE exceptions from the
    // verifier are rethrown wrapped as JOSEException.
    val matches = try {
      verifier.verify(jwsObject.header, jwsObject.signingInput.toByteArray(Encodings.utf8), jwsObject.signature)
    } catch (e: VerificationException) {
      throw e
    } catch (e: Exception) {
      throw VerificationException(e.message, e)
    }
    // A match moves the token to VERIFIED, while a mismatch leaves the state unchanged.
    if (matches) {
      jwsObject.state.set(SignatureState.VERIFIED)
    }
    matches
  }
  // A failed signature throws here, before any claim is read.
  require(verified)

  // Parse the payload into claims once and cache them on the token
  var claims = jwsObject.cachedClaims
  if (claims == null) {
    val payloadText = jwsObject.payload.toString()
    val payloadMap = try {
      JsonFields.parseObject(-1, payloadText)
    } catch (e: ParseException) {
      null
    }
    if (payloadMap == null) {
      ParseErrors.fail("Payload of JWS object is not a valid JSON object")
      return null
    }
    // LinkedHashMap keeps the payload's claim order, and other claims such as nonce and email are
    // copied unchanged.
    val claimValues = LinkedHashMap<String, Any?>()
    for (name in payloadMap.keys) {
      when (name) {
        "aud" -> {
          // aud becomes a list: a single string "x" becomes ["x"], an array stays a list, and any
          // other type ends parsing.
          val audience = payloadMap["aud"]
          if (audience is String) {
            val list = ArrayList<String>()
            list.add(JsonFields.getTyped(payloadMap, "aud", String::class.java))
            claimValues["aud"] = list
          } else if (audience is List<*>) {
            claimValues["aud"] = JsonFields.getStringList("aud", payloadMap)
          } else if (audience == null) {
            claimValues["aud"] = null
          } else {
            ParseErrors.fail("Illegal aud claim")
            return null
          }
        }
        "exp" -> claimValues["exp"] = JsonFields.getDate("exp", payloadMap)
        "iat" -> claimValues["iat"] = JsonFields.getDate("iat", payloadMap)
        "iss" -> claimValues["iss"] = JsonFields.getTyped(payloadMap, "iss", String::class.java)
        "jti" -> claimValues["jti"] = JsonFields.getTyped(payloadMap, "jti", String::class.java)
        "nbf" -> claimValues["nbf"] = JsonFields.getDate("nbf", payloadMap)
        "sub" -> {
          // A numeric sub such as 42 is stored as the text "42".
          val subject = payloadMap["sub"]
          if (subject is String) {
            claimValues["sub"] = JsonFields.getTyped(payloadMap, "sub", String::class.java)
          } else if (subject is Number) {
            claimValues["sub"] = subject.toString()
          } else if (subject == null) {
            claimValues["sub"] = null
          } else {
            ParseErrors.fail("Illegal sub claim")
            return null
          }
        }
        else -> claimValues[name] = payloadMap[name]
      }
    }
    // Caching on jwsObject lets a later read of the claims skip this parse.
    claims = TokenClaims(claimValues)
    jwsObject.cachedClaims = claims
  }

  val issuer = try {
    claims.stringClaim("iss")
  } catch (e: ParseException) {
    null
  }
  // A ParseException while reading iss becomes null and fails this check too.
  require(issuer == "https://auth.openai.com")
  val audience = claims.claims["aud"]
  // A raw string aud is wrapped as a single entry; otherwise a null list or a parse error means no
  // audiences, which fails the client-id check.
  val audiences: List<String> =
    if (audience is String) {
      Collections.singletonList(audience)
    } else {
      try {
        claims.audience() ?: Collections.emptyList()
      } catch (e: ParseException) {
        Collections.emptyList()
      }
    }
  require(expectedClientId in audiences)
  // exp may be held as a Date or as a number passed to EpochDates.fromSeconds, and any other type
  // gives null.
  val expiration: Date? = claims.claims["exp"]?.let { expiredAt ->
    when (expiredAt) {
      is Date -> expiredAt
      is Number -> EpochDates.fromSeconds(expiredAt.toLong())
      else -> null
    }
  }
  // A missing exp throws on !!; otherwise expiry must be strictly after the current time.
  require(expiration!!.time > System.currentTimeMillis())
  // A missing nonce fails, since expectedNonce is never null.
  require(claims.stringClaim("nonce") == expectedNonce)
  val openAiUserId = try {
    claims.stringClaim("sub")
  } catch (e: ParseException) {
    null
  }
  // sub must be present and not blank, so "" or "  " is rejected.
  require(!openAiUserId.isNullOrBlank())

  val subject = try {
    claims.stringClaim("sub")
  } catch (e: ParseException) {
    null
  }
  // org.json drops a key whose put value is null, so a missing email is left out of the result.
  return JSONObject()
    .put("sub", subject)
    .put("email", claims.stringClaim("email"))
    .toString()
}
