/*
 * Checks DynamicColorSchemes against the Material colour utilities. Every scheme role must equal
 * what MaterialDynamicColors gives for a tonal-spot scheme of the same seed, and each role's
 * scheme cache is bounded. Colours print as #RRGGBBAA and are read from maps with a fallback.
 */
package unnamed

import android.graphics.Color
import com.google.android.material.color.utilities.Hct
import com.google.android.material.color.utilities.MaterialDynamicColors
import com.google.android.material.color.utilities.SchemeTonalSpot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DynamicColorSchemes: Material colour schemes from a seed colour, role caches, colour formatting. */
@RunWith(RobolectricTestRunner::class)
class DynamicColorSchemesTest {
  /**
   * An opaque ARGB value; toInt keeps the bit pattern, so the Int is negative.
   */
  private val seed = 0xFF6750A4.toInt()

  @Test
  fun everyRoleOfTheSchemeIsTheMaterialColourOfTheSeed() {
    val roles = MaterialDynamicColors()
    for (dark in listOf(false, true)) {
      val scheme = DynamicColorSchemes.createColorScheme(seed, dark)
      val reference = SchemeTonalSpot(Hct.fromInt(seed), dark, 0.0)
      // Each public field of ColorSchemeValues must share its name with a no-argument
      // MaterialDynamicColors method, or getMethod throws.
      for (field in ColorSchemeValues::class.java.fields) {
        val expected = (MaterialDynamicColors::class.java.getMethod(field.name).invoke(roles) as com.google.android.material.color.utilities.DynamicColor).getArgb(reference)
        // Both sides are compared as hex strings so that a failure shows the ARGB digits. toArgb
        // turns the packed colour Long stored in the field back into an Int.
        assertEquals("${field.name} dark=$dark", Integer.toHexString(expected), Integer.toHexString(TextFieldKt.toArgb(field.getLong(scheme))))
      }
    }
  }

  @Test
  fun aRoleCachesFiveSchemesAtMost() {
    val role = ThemeTokens(0).primary()
    val schemes = (0 until 6).map { DynamicScheme(ResolvedColor(seed + it), false) }
    schemes.take(5).forEach { DynamicColorSchemes.resolveToken(it, role) }
    val cached = role.cache[schemes[0]]
    assertEquals(TextFieldKt.toColorLong(cached!!.argb), DynamicColorSchemes.resolveToken(schemes[0], role))
    assertSame(cached, role.cache[schemes[0]])
    assertEquals(5, role.cache.size)
    // A sixth scheme over the limit of five clears every cached entry instead of evicting one,
    // leaving only itself.
    DynamicColorSchemes.resolveToken(schemes[5], role)
    assertEquals(setOf(schemes[5]), role.cache.keys)
  }

  @Test
  fun coloursFormatAsRgbaAndComeFromMaps() {
    assertEquals("#112233FF", DynamicColorSchemes.toHexString(TextFieldKt.toColorLong(0xFF112233.toInt())))
    // Alpha moves to the end: ARGB 0x80112233 prints as #11223380.
    assertEquals("#11223380", DynamicColorSchemes.toHexString(TextFieldKt.toColorLong(0x80112233.toInt())))
    val colors = mapOf("accent" to Color.valueOf(0xFF112233.toInt()), "none" to null)
    assertEquals(TextFieldKt.toColorLong(0xFF112233.toInt()), DynamicColorSchemes.getColorOrDefault(colors, "accent", 7L))
    // A key mapped to null and a key that is absent both give the default, 7L.
    assertEquals(7L, DynamicColorSchemes.getColorOrDefault(colors, "none", 7L))
    assertEquals(7L, DynamicColorSchemes.getColorOrDefault(colors, "missing", 7L))
  }
}
