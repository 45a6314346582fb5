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
	public final Object getProperty(int index, Object receiver) {
		switch (index) {
			case 0:
				return Float.valueOf(((VerticalSliderProps) receiver).getValue());
			case 1:
				return Float.valueOf(((VerticalSliderProps) receiver).getMin());
			case 2:
				return Float.valueOf(((VerticalSliderProps) receiver).getMax());
			case 3:
				return ((VerticalSliderProps) receiver).getLowerLimit();
			case 4:
				return ((VerticalSliderProps) receiver).getUpperLimit();
			case 5:
				return ((VerticalSliderProps) receiver).getSteps();
			case 6:
				return ((VerticalSliderProps) receiver).getEnabled();
			case 7:
				return ((VerticalSliderProps) receiver).getReverseDirection();
			case 8:
				return ((VerticalSliderProps) receiver).getColors();
			case 9:
				return ((VerticalSliderProps) receiver).getModifiers();
			default:
				PropertyIndexLogger.fail(String.valueOf(index));
				return null;
		}
	}

	@Override
	public final void setProperty(Object receiver, int index, Object value) {
		switch (index) {
			case 0:
				((VerticalSliderProps) receiver).value = (Float) value;
				return;
			case 1:
				((VerticalSliderProps) receiver).min = (Float) value;
				return;
			case 2:
				((VerticalSliderProps) receiver).max = (Float) value;
				return;
			case 3:
				((VerticalSliderProps) receiver).lowerLimit = (Float) value;
				return;
			case 4:
				((VerticalSliderProps) receiver).upperLimit = (Float) value;
				return;
			case 5:
				((VerticalSliderProps) receiver).steps = (Integer) value;
				return;
			case 6:
				((VerticalSliderProps) receiver).enabled = (Boolean) value;
				return;
			case 7:
				((VerticalSliderProps) receiver).reverseDirection = (Boolean) value;
				return;
			case 8:
				((VerticalSliderProps) receiver).colors = (SliderColors) value;
				return;
			case 9:
				((VerticalSliderProps) receiver).modifiers = (List) value;
				return;
			default:
				PropertyIndexLogger.fail(String.valueOf(index));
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
