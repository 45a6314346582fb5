/*
 * CryptoAudioDispatcher is built with a selector number and invoked with an argument array. These
 * tests reach AES-GCM key operations, sealed data and audio controls through numbered selectors.
 * Either wraps a value together with the two types that argument accepts. The first test seals
 * text with the JDK's AES/GCM cipher and opens it through the dispatcher in both split and
 * combined form. The second exports and imports keys. The third drives an ExoPlayer through
 * AudioPlaylist and AudioPlayer.
 */
package unnamed

import android.util.Base64
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import expo.modules.audio.AudioPlayer
import expo.modules.audio.AudioPlaylist
import expo.modules.crypto.aes.enums.DataFormat
import expo.modules.crypto.aes.enums.KeyEncoding
import expo.modules.crypto.aes.enums.KeySize
import expo.modules.crypto.aes.objects.EncryptionKey
import expo.modules.crypto.aes.objects.SealedData
import expo.modules.crypto.aes.records.CiphertextOptions
import expo.modules.crypto.aes.records.DecryptOptions
import expo.modules.kotlin.types.Either
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CryptoAudioDispatcherTest {
  /**
   * Each call builds a new dispatcher for its selector.
   */
  private fun call(selector: Int, vararg args: Any?): Any? = CryptoAudioDispatcher(selector).invoke(arrayOf(*args))

  /**
   * Both bytes and text accept a byte array or a string, and tag accepts a byte array or an int
   * length.
   */
  private fun bytes(value: ByteArray) = Either<Any, Any>(value, ByteArray::class.java, String::class.java)

  private fun text(value: String) = Either<Any, Any>(value, ByteArray::class.java, String::class.java)

  private fun tag(value: Any) = Either<Any, Any>(value, ByteArray::class.java, Int::class.javaPrimitiveType!!)

  @Test
  fun opensSealedDataAndViewsItsParts() {
    // Selector 15 with null creates a key, and selector 14 reports its size.
    val key = call(15, null) as EncryptionKey
    assertEquals(KeySize.AES256, call(14, key))
    val iv = ByteArray(12) { it.toByte() }
    val aad = "chapter 1".toByteArray()
    val plain = "read this aloud".toByteArray()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key.y, GCMParameterSpec(128, iv))
    cipher.updateAAD(aad)
    // doFinal returns the ciphertext followed by the 128-bit tag. The ciphertext is as long as the
    // plaintext, which is how the two are split below.
    val sealed = cipher.doFinal(plain)
    val ciphertext = sealed.copyOf(plain.size)
    val tagBytes = sealed.copyOfRange(plain.size, sealed.size)

    val fromParts = call(9, bytes(iv), bytes(ciphertext), tag(tagBytes)) as SealedData
    // The plaintext is 15 bytes, so sealed is 15 + 16 = 31 and the combined size is 12 + 31 = 43.
    // The IV is 12 bytes and the tag 16.
    assertEquals(listOf(12 + sealed.size, 12, 16), listOf(call(6, fromParts), call(7, fromParts), call(8, fromParts)))
    // Decrypting with the same associated data and no format gives back the raw plaintext bytes.
    assertArrayEquals(plain, call(0, fromParts, key, DecryptOptions(null, bytes(aad))) as ByteArray)

    // Selector 10 takes one buffer of IV followed by ciphertext and tag.
    val combined = call(10, bytes(iv + sealed), null) as SealedData
    assertEquals(Base64.encodeToString(plain, Base64.NO_WRAP), call(0, combined, key, DecryptOptions(DataFormat.BASE64, text("chapter 1"))))
    assertArrayEquals(ciphertext, call(1, combined, null) as ByteArray)
    // With the first CiphertextOptions argument true, the returned ciphertext includes the tag.
    assertArrayEquals(sealed, call(1, combined, CiphertextOptions(true, DataFormat.BYTES, 0, null)) as ByteArray)
    assertArrayEquals(iv, call(2, combined, null) as ByteArray)
    assertArrayEquals(tagBytes, call(3, combined, DataFormat.BYTES) as ByteArray)
    assertArrayEquals(iv + sealed, call(4, combined, null) as ByteArray)

    // Given a length of 16 instead of tag bytes, the tag is taken from the end of sealed.
    val byLength = call(9, bytes(iv), bytes(sealed), tag(16)) as SealedData
    // The wrong associated data fails authentication, and the error comes back as a
    // CryptoException.
    val failure = assertThrows(CryptoException::class.java) { call(0, byLength, key, DecryptOptions(null, text("chapter 2"))) }
    assertTrue(failure.message!!.startsWith("AES decryption failed: "))
    // Selector 5 called with no arguments throws the constructor exception.
    assertThrows(CryptoConstructorException::class.java) { call(5) }
  }

  @Test
  fun exportsAndImportsKeys() {
    // Bytes 0xA0 through 0xAF, 16 in all, make an AES-128 key.
    val raw = ByteArray(16) { (0xA0 + it).toByte() }
    val key = call(16, bytes(raw), null) as EncryptionKey
    assertEquals(KeySize.AES128, call(14, key))
    assertArrayEquals(raw, call(11, key) as ByteArray)
    val hex = call(12, key, KeyEncoding.HEX) as String
    // Each byte becomes two lowercase hex digits, so 0xA0 gives "a0".
    assertEquals("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf", hex)
    val base64 = call(12, key, KeyEncoding.BASE64) as String

    // Hex import accepts a 0x prefix and uppercase digits.
    assertArrayEquals(raw, (call(16, text("0x" + hex.uppercase()), KeyEncoding.HEX) as EncryptionKey).y.encoded)
    assertArrayEquals(raw, (call(16, text(base64), KeyEncoding.BASE64) as EncryptionKey).y.encoded)
    // "abc" has an odd length, so after "ab" a single digit is left at index 2.
    val odd = assertThrows(NumberFormatException::class.java) { call(16, text("abc"), KeyEncoding.HEX) }
    assertEquals("Expected exactly 2 hexadecimal digits at index 2, but was \"c\" of length 1", odd.message)
    assertThrows(NumberFormatException::class.java) { call(16, text("zz" + hex.drop(2)), KeyEncoding.HEX) }
    // Hex text imported with no encoding is refused.
    assertThrows(CryptoException::class.java) { call(16, text(hex), null) }
    assertTrue((call(17) as List<*>).isNotEmpty())
  }

  @Test
  fun drivesThePlayerAndThePlaylist() {
    val exo = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
    exo.setMediaItems(listOf(MediaItem.fromUri("file:///a.mp3"), MediaItem.fromUri("file:///b.mp3")))
    val playlist = AudioPlaylist(exo, listOf("a.mp3", "b.mp3"))
    // Selector 18 seeks the playlist in seconds, so 1.5 becomes 1500 ms.
    call(18, playlist, 1.5)
    assertEquals(1500L, exo.currentPosition)
    assertEquals(listOf("a.mp3", "b.mp3"), call(21, playlist))

    call(24, playlist, 0.5f)
    assertEquals(0.5f, exo.volume)
    // Muting sets the player volume to 0, and selector 22 reports the muted state.
    call(23, playlist, true)
    assertEquals(listOf(0f, true), listOf(exo.volume, call(22, playlist)))
    // A volume set while muted keeps the player at 0, but it is remembered: unmuting restores
    // 0.25.
    call(24, playlist, 0.25f)
    assertEquals(0f, exo.volume)
    call(23, playlist, false)
    assertEquals(0.25f, exo.volume)

    // Selector 25 seeks an AudioPlayer in seconds, so 2.25 becomes 2250 ms.
    call(25, AudioPlayer(exo), 2.25, null, null)
    assertEquals(2250L, exo.currentPosition)
    exo.release()
  }
}
