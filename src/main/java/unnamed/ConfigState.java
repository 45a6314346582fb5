package unnamed;

import java.util.HashMap;

/** State bound to a key; its values belong to that key and are dropped by reset. */
public class ConfigState {
  public Key key;
  public final HashMap<String, Object> values = new HashMap<>();

  public void reset() {
    values.clear();
  }
}
