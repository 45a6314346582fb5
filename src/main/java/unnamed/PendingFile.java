package unnamed;

/** Output that goes in place of target, or into target when inside is set. */
public final class PendingFile extends PendingOutput {
  public final TransferOptions options;
  public final DocumentFileNode target;
  public final boolean inside;

  public PendingFile(TransferOptions options, DocumentFileNode target, boolean inside) {
    this.options = options;
    this.target = target;
    this.inside = inside;
  }
}
