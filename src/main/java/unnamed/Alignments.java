/*
 * Shared Alignment constants; CENTER's bias of 0 places an item in the middle of the free space.
 */
package unnamed;

/** Common alignments. */
public final class Alignments {
  public static final Alignment CENTER = new Alignment(0f);

  private Alignments() {
  }
}
