package unnamed;

import android.net.Uri;

/**
 * One end of a copy or move: the file it stands for, where a source's output goes, and moving its
 * own file to another destination's output.
 */
public abstract class FileDestination {
  public abstract FileSource getSource();

  /** Clears the way for source and tells where its output goes. */
  public abstract PendingOutput openOutput(FileSource source, TransferOptions options);

  /** Moves this destination's own file to the place output names; its new URI, or null. */
  public abstract Uri moveTo(PendingOutput output);
}
