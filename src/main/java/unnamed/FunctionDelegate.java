package unnamed;

/** What a property reference calls to do its work. */
public interface FunctionDelegate {
}
