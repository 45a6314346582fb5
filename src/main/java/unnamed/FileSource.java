package unnamed;

/** A file or folder that can be copied or moved. */
public interface FileSource {
  /** The file's name, or null when it has none. */
  String getFileName();

  Object getPath();

  boolean isDirectory();
}
