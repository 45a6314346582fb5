package unnamed;

import java.util.HashMap;

public final class ValueStore {
    public final HashMap values = new HashMap();

    /**
     * Missing keys read as 0.0, the same as after resetValue. Both methods lock on the store.
     */
    public final double getValue(String str) {
        synchronized (this) {
            Double d = (Double) values.get(str);
            if (d != null) {
                return d.doubleValue();
            }
            return 0.0;
        }
    }

    public final synchronized void resetValue(String str) {
        values.put(str, Double.valueOf(0.0));
    }
}
