package unnamed;

/** Whether a copy or move may replace what is there, and may put a source inside a folder. */
public final class TransferOptions {
  public final boolean overwrite;
  public final boolean createDirectories;

  public TransferOptions(boolean overwrite, boolean createDirectories) {
    this.overwrite = overwrite;
    this.createDirectories = createDirectories;
  }
}
