/*
 * Gives index-based get and set access to the four Integer padding fields of ContentPadding, and
 * builds a static PropertyDescriptor that describes them. The static block registers each field as
 * a RecordProperty with the same index that set and get switch on: 0 start, 1 top, 2 end, 3
 * bottom. Callers find a field through PROPERTIES and then use this accessor with the matching
 * index.
 */
package unnamed;

import expo.modules.kotlin.records.Field;
import expo.modules.ui.ContentPadding;

public final class ContentPaddingProperties implements PropertyAccessor {
  /**
   * Built once in the static initializer. Its properties carry the shared accessor instance, so
   * the index numbers there must stay in step with the switches in set and get.
   */
  public static final PropertyDescriptor PROPERTIES;

  @Override
  public final void set(final Object instance, final int index, final Object newValue) {
    // instance must be a ContentPadding, or the cast throws ClassCastException. An index outside 0
    // to 3 is only logged, and nothing is written.
    switch (index) {
      case 0:
        ((ContentPadding) instance).start = (Integer) newValue;
        return;
      case 1:
        ((ContentPadding) instance).top = (Integer) newValue;
        return;
      case 2:
        ((ContentPadding) instance).end = (Integer) newValue;
        return;
      case 3:
        ((ContentPadding) instance).bottom = (Integer) newValue;
        return;
      default:
        PropertyIndexLogger.error(String.valueOf(index));
        return;
    }
  }

  @Override
  public final Object get(final int index, final Object instance) {
    switch (index) {
      case 0:
        return ((ContentPadding) instance).getStart();
      case 1:
        return ((ContentPadding) instance).getTop();
      case 2:
        return ((ContentPadding) instance).getEnd();
      case 3:
        return ((ContentPadding) instance).getBottom();
      // An unknown index is logged and yields null instead of throwing.
      default:
        PropertyIndexLogger.error(String.valueOf(index));
        return null;
    }
  }

  static {
    final ContentPaddingProperties instance = new ContentPaddingProperties();
    final ClassRef[] annotations = new ClassRef[]{new ClassRef(ViewModule.class)};
    final ClassRef[] startRefs = new ClassRef[]{new ClassRef(Field.class)};
    final PropertyType type = PropertyTypes.INTEGER;
    final ClassRef[] topRefs = new ClassRef[]{new ClassRef(Field.class)};
    final ClassRef[] endRefs = new ClassRef[]{new ClassRef(Field.class)};
    final ClassRef[] bottomRefs = new ClassRef[]{new ClassRef(Field.class)};
    // Each property's index is the case number set and get use for that field, and all four share
    // the integer type and the Field marker.
    final RecordProperty[] properties = new RecordProperty[]{
      new RecordProperty("start", startRefs, type, 0, instance),
      new RecordProperty("top", topRefs, type, 1, instance),
      new RecordProperty("end", endRefs, type, 2, instance),
      new RecordProperty("bottom", bottomRefs, type, 3, instance),
    };
    final ParamIndexSpec[] paramSpecs = new ParamIndexSpec[]{
      new ParamIndexSpec(0),
      new ParamIndexSpec(0),
      new ParamIndexSpec(0),
      new ParamIndexSpec(0),
      new ParamIndexSpec(0),
      new ParamIndexSpec(0),
      new ParamIndexSpec(0),
      new ParamIndexSpec(0),
    };
    PROPERTIES =
      new PropertyDescriptor(ContentPadding.class, annotations, properties, paramSpecs);
  }

  public ContentPaddingProperties() {}
}
