/*
 * Joins strings by concatenation, where a null value prints as "null".
 */
package unnamed;

/** Text joining. */
public final class TextUtil {
  private TextUtil() {
  }

  public static String concat(String before, Object value, String after) {
    return before + value + after;
  }
}
