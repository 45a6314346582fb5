package unnamed;

/**
 * What a SourceFactory builds its content from.
 */
public interface SourceConfig {
}
