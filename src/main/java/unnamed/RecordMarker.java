package unnamed;

/**
 * Marks a described class as a record.
 */
public final class RecordMarker {
    private RecordMarker() {
    }
}
