package unnamed;

/**
 * A copy or move that cannot go ahead. Codes: 15 the destination exists, 16 the source would
 * replace itself or a folder holding it, 17 the destination's folder is missing.
 */
public class FileConflictException extends Exception {
  public final int code;

  public FileConflictException(String message, Throwable cause) {
    super(message, cause);
    this.code = 0;
  }

  public FileConflictException(int code) {
    super(code == 15 ? "Destination already exists"
        : code == 16 ? "Source and destination are the same or nested"
        : code == 17 ? "Destination folder does not exist" : "File conflict " + code);
    this.code = code;
  }
}
