package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Stores in preferences the days something happened, as day stamps, and their total under totalKey. */
public final class DayStampStore {
    public static final PrefKey totalKey = new PrefKey("total");

    /** The day of time (milliseconds) in the device's zone, as yyyy-MM-dd. */
    public String stampFor(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }
}
