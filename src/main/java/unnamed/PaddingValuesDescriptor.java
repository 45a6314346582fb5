/*
 * Describes the padding record's four Float fields by name and fixed index, and reads or writes
 * them through that index. The static descriptor is built once. All four property entries share
 * one accessor, whose getField and setField switch on the index: 0 start, 1 top, 2 end, 3 bottom.
 */
package unnamed;

import expo.modules.kotlin.records.Field;
import expo.modules.ui.PaddingValuesRecord;

public final class PaddingValuesDescriptor implements PropertyAccessor {
    public static final RecordDescriptor descriptor;

    static {
        // One accessor serves every property. The index given to each PropertyDescriptor is what
        // getField and setField later receive, so the two mappings must stay aligned.
        PaddingValuesDescriptor accessor = new PaddingValuesDescriptor();
        descriptor = new RecordDescriptor(
                PaddingValuesRecord.class,
                new ClassRef[]{new ClassRef(ViewModule.class)},
                new PropertyDescriptor[]{
                        new PropertyDescriptor(
                                "start",
                                new ClassRef[]{new ClassRef(Field.class)},
                                TypeConstants.FLOAT,
                                0,
                                accessor
                        ),
                        new PropertyDescriptor(
                                "top",
                                new ClassRef[]{new ClassRef(Field.class)},
                                TypeConstants.FLOAT,
                                1,
                                accessor
                        ),
                        new PropertyDescriptor(
                                "end",
                                new ClassRef[]{new ClassRef(Field.class)},
                                TypeConstants.FLOAT,
                                2,
                                accessor
                        ),
                        new PropertyDescriptor(
                                "bottom",
                                new ClassRef[]{new ClassRef(Field.class)},
                                TypeConstants.FLOAT,
                                3,
                                accessor
                        )
                },
                new ParamIndexSpec[]{new ParamIndexSpec(0)}
        );
    }

    @Override  // unnamed.PropertyAccessor
    public Object getField(int property, Object receiver) {
        if (property != 0) {
            if (property != 1) {
                if (property != 2) {
                    if (property != 3) {
                        PropertyIndexLogger.invalidIndex(String.valueOf(property));
                        return null;
                    }
                    return ((PaddingValuesRecord) receiver).getBottom();
                }
                return ((PaddingValuesRecord) receiver).getEnd();
            }
            return ((PaddingValuesRecord) receiver).getTop();
        }
        return ((PaddingValuesRecord) receiver).getStart();
    }

    @Override  // unnamed.PropertyAccessor
    public void setField(Object receiver, int property, Object value) {
        if (property != 0) {
            if (property == 1) {
                ((PaddingValuesRecord) receiver).top = (Float) value;
                return;
            } else if (property != 2) {
                if (property != 3) {
                    PropertyIndexLogger.invalidIndex(String.valueOf(property));
                    return;
                }
                ((PaddingValuesRecord) receiver).bottom = (Float) value;
                return;
            }
            ((PaddingValuesRecord) receiver).end = (Float) value;
            return;
        }
        ((PaddingValuesRecord) receiver).start = (Float) value;
    }
}
