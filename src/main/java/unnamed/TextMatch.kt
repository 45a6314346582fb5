package unnamed

object TextMatch {
  /** Whether two texts are equal, ignoring case; two nulls match. */
  fun matches(first: String?, second: String?): Boolean = first.equals(second, ignoreCase = true)
}
