/*
 * Holds one shared tween spec built from 300, 0 and Easings.STANDARD.
 */
package unnamed;

/** Animation specs. */
public final class Motions {
  public static final TweenSpec DEFAULT = new TweenSpec(300, 0, Easings.STANDARD);

  private Motions() {
  }
}
