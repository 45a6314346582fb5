/*
 * A map of named double values guarded by this object's monitor.
 */
package unnamed;

import java.util.HashMap;

public final class ValueStore {
    public final HashMap values = new HashMap();

    public final double getValue(String key) {
        synchronized (this) {
            Double value = (Double) values.get(key);
            if (value != null) {
                return value.doubleValue();
            }
            // A missing key reads as 0.0, the same value resetValue stores.
            return 0.0;
        }
    }

    public final synchronized void resetValue(String key) {
        values.put(key, Double.valueOf(0.0));
    }
}
