package unnamed;

/**
 * Marks a property type that converts as a record, field by field.
 */
public final class RecordTypeHandler {
    public static final RecordTypeHandler INSTANCE = new RecordTypeHandler();

    private RecordTypeHandler() {
    }
}
