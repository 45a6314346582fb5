package unnamed;

import kotlin.jvm.functions.Function2;

/** Converts a field's raw value with the function it was given. */
public final class Binder {
    private final Function2<RecordField, Object, ?> convert;

    public Binder(Function2<RecordField, Object, ?> convert) {
        this.convert = convert;
    }

    public Object convert(RecordField field, Object value) {
        return convert.invoke(field, value);
    }
}
