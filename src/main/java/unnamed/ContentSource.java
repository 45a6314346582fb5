package unnamed;

/**
 * Content that a SourceFactory builds.
 */
public interface ContentSource {
}
