package unnamed;

import java.io.Closeable;

/**
 * A closeable image with a size in pixels and the memory it holds.
 */
public abstract class SizedCloseable implements Closeable {
    public abstract int getAllocationSize();

    @Override
    public abstract void close();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract boolean isClosed();
}
