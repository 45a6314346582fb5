/*
 * Describes CardColors to a record-property system and serves reads and writes of its two Color
 * properties by index. The static descriptor is built once when the class loads. A single accessor
 * instance is shared by both properties, so get and set are the only path from an index to a
 * field.
 */
package unnamed;

import android.graphics.Color;

import expo.modules.kotlin.records.Field;
import expo.modules.ui.CardColors;

/**
 * Reads and writes CardColors fields by numeric index. The indices given to each
 * RecordProperty must match the case numbers in get and set.
 */
public final class CardColorsAccessor implements PropertyAccessor {
    public static final PropertyDescriptor descriptor;

    static {
        CardColorsAccessor accessor = new CardColorsAccessor();

        // Each entry carries the name, its field annotation reference, its declared Color type,
        // its index and the shared accessor; containerColor is index 0 and contentColor index 1.
        RecordProperty[] properties = new RecordProperty[] {
            new RecordProperty("containerColor",
                    new ClassRef[]{new ClassRef(Field.class)},
                    TypeConstants.typeOf(Color.class, true, null), 0,
                    accessor),
            new RecordProperty("contentColor",
                    new ClassRef[]{new ClassRef(Field.class)},
                    TypeConstants.typeOf(Color.class, true, null), 1,
                    accessor)
        };

        ParamIndexSpec[] paramSpecs = new ParamIndexSpec[] {
                new ParamIndexSpec(0),
                new ParamIndexSpec(0),
                new ParamIndexSpec(0),
                new ParamIndexSpec(0),
                new ParamIndexSpec(0),
                new ParamIndexSpec(0)
        };

        descriptor = new PropertyDescriptor(
                CardColors.class,
                new ClassRef[]{new ClassRef(ViewModule.class)},
                properties, paramSpecs);
    }

    @Override
    public final Object get(int propertyIndex, Object instance) {
        CardColors colors;
        // Index 0 returns containerColor and index 1 contentColor; any other index is logged
        // through PropertyIndexLogger and yields null instead of throwing.
        switch (propertyIndex) {
            case 0:
                colors = (CardColors) instance;
                return colors.getContainerColor();
            case 1:
                colors = (CardColors) instance;
                return colors.getContentColor();
            default:
                PropertyIndexLogger.error(String.valueOf(propertyIndex));
                return null;
        }
    }

    @Override
    public final void set(Object instance, int propertyIndex, Object value) {
        CardColors colors;
        // A value that is not a Color fails the cast with ClassCastException, while null passes
        // the cast and is stored; an unknown index is logged and leaves the instance unchanged.
        switch (propertyIndex) {
            case 0:
                colors = (CardColors) instance;
                colors.containerColor = (Color) value;
                return;
            case 1:
                colors = (CardColors) instance;
                colors.contentColor = (Color) value;
                return;
            default:
                PropertyIndexLogger.error(String.valueOf(propertyIndex));
        }
    }
}
