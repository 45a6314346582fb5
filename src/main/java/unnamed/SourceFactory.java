/*
 * Builds a ContentSource from a SourceConfig.
 */
package unnamed;

public interface SourceFactory {
	ContentSource create(SourceConfig config);
}
