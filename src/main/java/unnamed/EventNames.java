/*
 * Maps an image load state number from 1 to 5 to the name of the JS event sent for it; any other
 * number throws.
 */
package unnamed;

/** The JS event names of an image's load states. */
public final class EventNames {
  private EventNames() {
  }

  public static String forState(int state) {
    switch (state) {
      case 1:
        return "topError";
      case 2:
        return "topLoad";
      case 3:
        return "topLoadEnd";
      case 4:
        return "topLoadStart";
      case 5:
        return "topProgress";
      default:
        throw new IllegalStateException("Invalid image event: " + state);
    }
  }
}
