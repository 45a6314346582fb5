package unnamed;

import com.facebook.react.bridge.Dynamic;

import expo.modules.ui.SingleChoiceSegmentedButtonRowProps;

import kotlin.collections.ArraysKt;

import java.util.List;
import java.util.Map;

/**
 * Descriptor for the single "modifiers" prop of SingleChoiceSegmentedButtonRowProps. Index 0 is
 * the only valid field index.
 */
public final class SingleChoiceRowPropsDescriptor implements PropertyAccessor {
    public static final PropsDescriptor DESCRIPTOR;

    static {
        SingleChoiceRowPropsDescriptor accessor = new SingleChoiceRowPropsDescriptor();
        PropDescriptor[] properties = new PropDescriptor[1];
        ClassRef[] classRefArr = {new ClassRef(BaseProps.class)};
        ClassRef[] classRefArr2 = TypeRefs.ITEMS;
        Class<Map> cls = Map.class;
        Class<List> cls2 = List.class;
        PropertyTypeSpec classSpec = TypeConstants.classSpec(Dynamic.class, false, null);
        // modifiers is described as List<Map<ANY, Dynamic>>.
        GenericTypeSpec modifiersType = TypeConstants.genericSpec(cls2, false, ArraysKt.asList(new TypeSpecItem[]{TypeConstants.genericSpec(cls, false, ArraysKt.asList(new TypeSpecItem[]{TypeConstants.ANY, classSpec}))}));
        // Index 0 here must match the index handled by getFieldValue and setFieldValue.
        properties[0] = new PropDescriptor("modifiers", classRefArr2, modifiersType, 0, accessor);
        DESCRIPTOR = new PropsDescriptor(SingleChoiceSegmentedButtonRowProps.class, classRefArr, properties, new ParamIndexSpec[]{new ParamIndexSpec(0), new ParamIndexSpec(0), new ParamIndexSpec(0), new ParamIndexSpec(0), new ParamIndexSpec(0)});
    }

    @Override // unnamed.PropertyAccessor
    public final Object getFieldValue(int i, Object obj) {
        if (i == 0) {
            return ((SingleChoiceSegmentedButtonRowProps) obj).getModifiers();
        }
        // Any other index is reported through PropertyIndexLogger.fail and yields null.
        PropertyIndexLogger.fail(String.valueOf(i));
        return null;
    }

    @Override // unnamed.PropertyAccessor
    public final void setFieldValue(Object obj, int i, Object obj2) {
        // A value that is not a List throws ClassCastException. Element types are not checked
        // here.
        if (i == 0) {
            ((SingleChoiceSegmentedButtonRowProps) obj).modifiers = (List) obj2;
            return;
        }
        PropertyIndexLogger.fail(String.valueOf(i));
    }
}
