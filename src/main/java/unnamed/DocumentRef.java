package unnamed;

import android.net.Uri;

/** A document's URI and, where known, its parent folder's. */
public final class DocumentRef {
  public final Uri uri;
  public final DocumentRef parent;

  public DocumentRef(Uri uri, DocumentRef parent) {
    this.uri = uri;
    this.parent = parent;
  }

  public Uri getUri() {
    return uri;
  }
}
