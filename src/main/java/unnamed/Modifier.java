package unnamed;

import android.util.LongSparseArray;
import kotlin.Lazy;

/** A modifier that keeps what it built per size (Size.packed) in cache, and the size it has now. */
public final class Modifier {
    public final Lazy size;
    public final LongSparseArray<Object> cache = new LongSparseArray<>();

    public Modifier(Lazy size) {
        this.size = size;
    }
}
