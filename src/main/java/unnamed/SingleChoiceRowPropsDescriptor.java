/*
 * Describes the props of SingleChoiceSegmentedButtonRowProps so they can be read and written by
 * index. The static descriptor lists one property, modifiers, typed as a list of maps from any key
 * to Dynamic. Index 0 is the only valid index for both accessors.
 */
package unnamed;

import com.facebook.react.bridge.Dynamic;

import expo.modules.ui.SingleChoiceSegmentedButtonRowProps;

import kotlin.collections.ArraysKt;

import java.util.List;
import java.util.Map;

public final class SingleChoiceRowPropsDescriptor implements PropertyAccessor {
    public static final PropsDescriptor DESCRIPTOR;

    static {
        // One accessor instance serves the descriptor's property entries.
        SingleChoiceRowPropsDescriptor accessor = new SingleChoiceRowPropsDescriptor();
        PropDescriptor[] properties = new PropDescriptor[1];
        ClassRef[] annotations = {new ClassRef(BaseProps.class)};
        PropertyTypeSpec classSpec = TypeConstants.classSpec(Dynamic.class, false, null);
        // The inner type arguments are built first: a Map with key ANY and value Dynamic, wrapped
        // as the element type of List.
        GenericTypeSpec modifiersType = TypeConstants.genericSpec(List.class, false, ArraysKt.asList(new TypeSpecItem[]{TypeConstants.genericSpec(Map.class, false, ArraysKt.asList(new TypeSpecItem[]{TypeConstants.ANY, classSpec}))}));
        properties[0] = new PropDescriptor("modifiers", TypeRefs.ITEMS, modifiersType, 0, accessor);
        DESCRIPTOR = new PropsDescriptor(SingleChoiceSegmentedButtonRowProps.class, annotations, properties, new ParamIndexSpec[]{new ParamIndexSpec(0), new ParamIndexSpec(0), new ParamIndexSpec(0), new ParamIndexSpec(0), new ParamIndexSpec(0)});
    }

    @Override // unnamed.PropertyAccessor
    public final Object getFieldValue(int index, Object receiver) {
        if (index == 0) {
            return ((SingleChoiceSegmentedButtonRowProps) receiver).getModifiers();
        }
        // Any other index is reported through PropertyIndexLogger.fail and yields null.
        PropertyIndexLogger.fail(String.valueOf(index));
        return null;
    }

    @Override // unnamed.PropertyAccessor
    public final void setFieldValue(Object receiver, int index, Object value) {
        if (index == 0) {
            ((SingleChoiceSegmentedButtonRowProps) receiver).modifiers = (List) value;
            return;
        }
        // Unknown indexes are reported, and the receiver is left unchanged.
        PropertyIndexLogger.fail(String.valueOf(index));
    }
}
