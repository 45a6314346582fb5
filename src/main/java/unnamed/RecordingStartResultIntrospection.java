/*
 * Descriptor and accessor for AudioStreamFileRecordingStartResult, which has only uri at index 0.
 * get and set test index 0 with an if in place of a switch. Any other index is logged; get then
 * returns null and set does nothing.
 */
package unnamed;

import expo.modules.audio.AudioStreamFileRecordingStartResult;

import java.net.URL;

/**
 * Describes AudioStreamFileRecordingStartResult and reads and writes its one field, uri (index 0).
 */
public final class RecordingStartResultIntrospection implements PropertyAccessor {
    public static final PropertyDescriptor descriptor;

    static {
        RecordingStartResultIntrospection accessor = new RecordingStartResultIntrospection();
        descriptor = new PropertyDescriptor(AudioStreamFileRecordingStartResult.class, new ClassRef[0], new RecordProperty[]{
                new RecordProperty("uri", ClassRefs.DEFAULT, TypeConstants.of(URL.class, true, null), 0, accessor),
        }, new ParamIndexSpec[]{new ParamIndexSpec(0)});
    }

    @Override
    public Object get(int index, Object instance) {
        if (index == 0) {
            return ((AudioStreamFileRecordingStartResult) instance).getUri();
        }
        // Reached for every index except 0, and the null returned here looks the same as a null
        // uri.
        PropertyIndexLogger.error(String.valueOf(index));
        return null;
    }

    @Override
    public void set(Object instance, int index, Object value) {
        // The URL cast lets null through, while any other class throws ClassCastException.
        if (index == 0) {
            ((AudioStreamFileRecordingStartResult) instance).setUri((URL) value);
            return;
        }
        PropertyIndexLogger.error(String.valueOf(index));
    }
}
