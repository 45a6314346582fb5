package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Preferences being edited; they can no longer change once frozen. */
public final class MutablePrefs {
    public final Map<PrefKey, Object> entries = new LinkedHashMap<>();
    public boolean frozen;

    /** A copy of the entries, so the preferences may change while it is read. */
    public Map asMap() {
        return new LinkedHashMap<>(entries);
    }

    public void set(PrefKey key, Object value) {
        checkMutable();
        entries.put(key, value);
    }

    public void checkMutable() {
        if (frozen) {
            throw new IllegalStateException("Preferences can no longer change.");
        }
    }
}
