/*
 * Writes into a Storage Access Framework document tree. openOutput checks the destination held in
 * targetDir against a source and the transfer options, deletes any document in the way, and
 * returns a PendingFile that names where the output goes. moveTo later moves targetDir next to
 * that pending target, or into it when the output goes inside. checkConflict runs before each of the two deletions in openOutput, using
 * the document ids from getDocumentId as identity. Failures of DocumentsContract calls become null
 * results rather than exceptions.
 */
package unnamed;

import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.facebook.react.bridge.ReactApplicationContext;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

public final class SafDocumentSink extends FileDestination {

	/**
	 * Both the destination that getSource reports and the document that moveTo relocates.
	 */
	public final DocumentFileNode targetDir;

	/**
	 * Supplies the ContentResolver for the move and for the child-document query.
	 */
	public final ReactApplicationContext reactContext;

	public SafDocumentSink(DocumentFileNode targetDir, ReactApplicationContext reactContext) {
		this.targetDir = targetDir;
		this.reactContext = reactContext;
	}

	/**
	 * Returns the provider's id for the node's document. Returns null when the node has no URI or
	 * when getDocumentId throws, as it does for a URI that is not a document URI.
	 */
	public static String getDocumentId(DocumentFileNode node) {
		Uri documentUri = node.getDocument().getUri();
		if (documentUri == null) {
			return null;
		}
		Object documentId;
		try {
			documentId = DocumentsContract.getDocumentId(documentUri);
		} catch (Throwable t) {
			documentId = new FailureResult(t);
		}
		if (documentId instanceof FailureResult) {
			return null;
		}
		return (String) documentId;
	}

	@Override
	public final FileSource getSource() {
		return this.targetDir;
	}

	@Override
	public final PendingOutput openOutput(FileSource source, TransferOptions entry) {
		// Any throwable, including the checked FileConflictException, leaves through sneakyThrow
		// unchanged, so this override declares no checked exceptions.
		try {
			boolean overwrite = entry.overwrite;

			String fileNameNullable = source.getFileName();
			// A missing file name fails at once, even on the paths that never use the name.
			if (fileNameNullable == null) {
				throw new FileConflictException(TextUtil.concat("Source ", source.getPath(), " has no file name"), null);
			}
			String fileName = fileNameNullable;

			DocumentFileNode targetFile;

			boolean createDirectories = entry.createDirectories;
			// Without createDirectories, the target document itself is the output. An existing one
			// is replaced only when overwrite is set; otherwise code 15 is thrown.
			if (!createDirectories) {
				DocumentFileNode target = this.targetDir;
				if (target.exists()) {
					if (!overwrite) {
						throw new FileConflictException(15);
					}
					checkConflict(source, target);
					target.delete();
				}
				targetFile = target;
			} else {
				DocumentFileNode target = this.targetDir;
				// With createDirectories, a missing target is accepted only for a directory source
				// whose parent folder exists. Every other case fails with code 17, and nothing is
				// deleted.
				if (!target.exists()) {
					if (!source.isDirectory()) {
						throw new FileConflictException(17);
					}
					DocumentRef parent = (DocumentRef) target.getDocument().parent;
					DocumentFileNode parentDir = null;
					if (parent != null) {
						Uri parentUri = parent.getUri();
						if (parentUri != null) {
							parentDir = new DocumentFileNode(target.context, parentUri);
						}
					}
					if (parentDir == null || !parentDir.exists()) {
						throw new FileConflictException(17);
					}
					targetFile = target;
					return new PendingFile(entry, targetFile, false);
				}
				DocumentFileNode targetDir = this.targetDir;
				// An existing target folder receives the source under the source's own name. A
				// child with that name is cleared first under the same overwrite rule: for
				// example, an existing "a.txt" with overwrite false throws code 15 before anything
				// is touched.
				DocumentFileNode existingChild = targetDir.findFile(fileName);
				if (existingChild != null) {
					if (!overwrite) {
						throw new FileConflictException(15);
					}
					checkConflict(source, existingChild);
					existingChild.delete();
				}
				targetFile = targetDir;
				// The flag is true only on this path, where the output goes inside targetDir
				// instead of replacing it.
				return new PendingFile(entry, targetFile, true);
			}
			return new PendingFile(entry, targetFile, false);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public final Uri moveTo(PendingOutput output) {
		// Returns null for any other PendingOutput kind, for a missing parent or URI on either
		// side, or when the provider rejects the move.
		if (!(output instanceof PendingFile)) {
			return null;
		}
		DocumentFileNode documentDir = this.targetDir;
		DocumentRef parent = (DocumentRef) documentDir.getDocument().parent;
		if (parent == null) {
			return null;
		}
		var parentUri = parent.getUri();
		if (parentUri == null) {
			return null;
		}
		var ref = ((PendingFile) output).target;
		// Output inside the target goes into the target folder itself; otherwise next to it.
		DocumentRef targetParent = ((PendingFile) output).inside ? ref.getDocument() : (DocumentRef) ref.getDocument().parent;
		if (targetParent == null) {
			return null;
		}
		var targetParentUri = targetParent.getUri();
		if (targetParentUri == null) {
			return null;
		}
		Object result;
		try {
			// Moves targetDir from its current parent into the pending target's folder, and returns
			// the moved document's new URI.
			result = DocumentsContract.moveDocument(this.reactContext.getContentResolver(), documentDir.uri, parentUri, targetParentUri);
		} catch (Throwable t) {
			result = new FailureResult(t);
		}
		if (result instanceof FailureResult) {
			return null;
		}
		return (Uri) result;
	}

	// Refuses to replace a document with itself or with a folder that contains it.
	public final void checkConflict(FileSource source, DocumentFileNode dst) throws FileConflictException {
		// Only document sources on the same provider authority can collide. Any other source, or
		// one whose id cannot be read, passes.
		if (!(source instanceof DocumentFileNode)) {
			return;
		}

		var srcDoc = (DocumentFileNode) source;
		var srcAuth = srcDoc.uri.getAuthority();
		var dstAuth = dst.uri.getAuthority();
		if (!Intrinsics.areEqual(srcAuth, dstAuth)) {
			return;
		}

		var sourceId = getDocumentId(srcDoc);
		if (sourceId == null) {
			return;
		}

		// dstId may be null; a null id never matches the non-null sourceId.
		String dstId = getDocumentId(dst);

		if (Intrinsics.areEqual(dstId, sourceId)) {
			throw new FileConflictException(16);
		}

		if (dst.isDirectory() == false) {
			return;
		}

		Boolean childResult = null;
		// isChildDocument exists from API 29. A failed call leaves childResult null, so the scan
		// below runs instead.
		if (Build.VERSION.SDK_INT >= 29) {
			var dstUri = dst.getDocument().getUri();
			var srcUri = srcDoc.getDocument().getUri();
			if (dstUri != null && srcUri != null) {
				Object result;
				try {
					result = DocumentsContract.isChildDocument(this.reactContext.getContentResolver(), dstUri, srcUri);
				} catch (Throwable t) {
					result = new FailureResult(t);
				}
				childResult = (Boolean) (result instanceof FailureResult ? null : result);
			}
		}

		boolean isInside;
		if (childResult != null) {
			isInside = childResult;
		} else {
			// Falls back to comparing the ids of the folder's children.
			isInside = false;
			// Compares only the folder's direct children, with one id lookup for each child.
			var it = SequencesKt.iterator((Function2) ((BlockSequence) dst.children()).block);
			while (it.hasNext()) {
				String childId = getDocumentId((DocumentFileNode) it.next());
				if (Intrinsics.areEqual(childId, sourceId)) {
					isInside = true;
					break;
				}
			}
		}

		if (!isInside) {
			return;
		}
		throw new FileConflictException(16);
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is rethrown as it is. The method
		// never returns; its RuntimeException return type only lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}

}
