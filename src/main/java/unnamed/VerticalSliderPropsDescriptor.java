/*
 * Gives indexed get and set access to the ten fields of VerticalSliderProps. It also publishes a
 * ClassDescriptor that names each field with its type, so generic code can read and write the
 * props without knowing the class. Each RecordProperty carries the index that getProperty and
 * setProperty switch on. The static table and both switches must therefore stay in the same order.
 */
package unnamed;

import com.facebook.react.bridge.Dynamic;

import expo.modules.ui.SliderColors;
import expo.modules.ui.VerticalSliderProps;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.Map;

public final class VerticalSliderPropsDescriptor implements PropertyAccessor {
	public static final ClassDescriptor DESCRIPTOR;

	@Override
	public final Object getProperty(int index, Object object) {
		Object result;
		switch (index) {
			case 0:
				result = Float.valueOf(((VerticalSliderProps) object).getValue());
				return result;
			case 1:
				result = Float.valueOf(((VerticalSliderProps) object).getMin());
				return result;
			case 2:
				result = Float.valueOf(((VerticalSliderProps) object).getMax());
				return result;
			case 3:
				result = ((VerticalSliderProps) object).getLowerLimit();
				return result;
			case 4:
				result = ((VerticalSliderProps) object).getUpperLimit();
				return result;
			case 5:
				result = ((VerticalSliderProps) object).getSteps();
				return result;
			case 6:
				result = ((VerticalSliderProps) object).getEnabled();
				return result;
			case 7:
				result = ((VerticalSliderProps) object).getReverseDirection();
				return result;
			case 8:
				result = ((VerticalSliderProps) object).getColors();
				return result;
			case 9:
				result = ((VerticalSliderProps) object).getModifiers();
				return result;
			default:
				String message = String.valueOf(index);
				PropertyIndexLogger.fail(message);
				return null;
		}
	}

	@Override
	public final void setProperty(Object object, int index, Object value) {
		switch (index) {
			case 0:
				((VerticalSliderProps) object).value = (Float) value;
				return;
			case 1:
				((VerticalSliderProps) object).min = (Float) value;
				return;
			case 2:
				((VerticalSliderProps) object).max = (Float) value;
				return;
			case 3:
				((VerticalSliderProps) object).lowerLimit = (Float) value;
				return;
			case 4:
				((VerticalSliderProps) object).upperLimit = (Float) value;
				return;
			case 5:
				((VerticalSliderProps) object).steps = (Integer) value;
				return;
			case 6:
				((VerticalSliderProps) object).enabled = (Boolean) value;
				return;
			case 7:
				((VerticalSliderProps) object).reverseDirection = (Boolean) value;
				return;
			case 8:
				((VerticalSliderProps) object).colors = (SliderColors) value;
				return;
			case 9:
				((VerticalSliderProps) object).modifiers = (List) value;
				return;
			default:
				String message = String.valueOf(index);
				PropertyIndexLogger.fail(message);
		}
	}


	static {
		// One accessor instance serves every descriptor.
		VerticalSliderPropsDescriptor accessor = new VerticalSliderPropsDescriptor();
		RecordProperty[] props = new RecordProperty[10];
		props[0] = new RecordProperty("value", ClassRefs.DEFAULT, TypeConstants.FLOAT, 0, accessor);
		props[1] = new RecordProperty("min", ClassRefs.DEFAULT, TypeConstants.FLOAT, 1, accessor);
		props[2] = new RecordProperty("max", ClassRefs.DEFAULT, TypeConstants.FLOAT, 2, accessor);
		// The two limits are the only nullable floats; value, min and max are declared as
		// non-nullable.
		props[3] = new RecordProperty("lowerLimit", ClassRefs.DEFAULT, TypeConstants.NULLABLE_FLOAT, 3, accessor);
		props[4] = new RecordProperty("upperLimit", ClassRefs.DEFAULT, TypeConstants.NULLABLE_FLOAT, 4, accessor);
		props[5] = new RecordProperty("steps", ClassRefs.DEFAULT, TypeConstants.INT, 5, accessor);
		props[6] = new RecordProperty("enabled", ClassRefs.DEFAULT, TypeConstants.BOOLEAN, 6, accessor);
		props[7] = new RecordProperty("reverseDirection", ClassRefs.DEFAULT, TypeConstants.BOOLEAN, 7, accessor);
		// colors is typed as SliderColors and handled by RecordTypeHandler.INSTANCE.
		props[8] = new RecordProperty("colors", ClassRefs.DEFAULT, TypeConstants.of(SliderColors.class, false, RecordTypeHandler.INSTANCE), 8, accessor);
		// modifiers is typed as a List of Maps from String to Dynamic, built from nested
		// parameterized TypeRefs.
		props[9] = new RecordProperty("modifiers", ClassRefs.DEFAULT, TypeConstants.parameterized(List.class, false, CollectionsKt.listOf(new TypeRef[]{TypeConstants.parameterized(Map.class, false, CollectionsKt.listOf(new TypeRef[]{TypeConstants.STRING, TypeConstants.of(Dynamic.class, false, null)}))})), 9, accessor);

		// Ties the props table to VerticalSliderProps and marks the class with RecordMarker.
		DESCRIPTOR = new ClassDescriptor(VerticalSliderProps.class, new ClassRef[]{new ClassRef(RecordMarker.class)}, props, new PropertyFlags[]{new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0), new PropertyFlags(0)});
	}
}
