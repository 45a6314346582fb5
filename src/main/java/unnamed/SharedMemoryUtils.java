package unnamed;

import android.os.SharedMemory;
import android.system.ErrnoException;
import android.system.OsConstants;

public abstract class SharedMemoryUtils {
    public static SharedMemory createAshmem(int size) {
        try {
            // A checked ErrnoException from create is rethrown unchanged through rethrow, so this
            // method declares no throws clause.
            return SharedMemory.create("AshmemMemoryChunk", size);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Unlike createAshmem, this method declares ErrnoException.
     */
    public static SharedMemory createByteArray(int size) throws ErrnoException {
        return SharedMemory.create("BundleableByteArray", size);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Protection can only be narrowed, so write access cannot be restored afterwards.
     */
    public static void setReadOnly(SharedMemory sharedMemory) {
        sharedMemory.setProtect(OsConstants.PROT_READ);
    }
}
