/*
 * Builds one PropertyDescriptor for AudioStreamFileRecordingResult when the class loads, with six
 * properties that all share one accessor. get and set switch on the property index to call the
 * matching getter or setter. An index outside 0 to 5 is logged; get then returns null and set
 * changes nothing.
 */
package unnamed;

import expo.modules.audio.AudioStreamEncoding;
import expo.modules.audio.AudioStreamFileRecordingResult;

import java.net.URL;

/**
 * Describes AudioStreamFileRecordingResult and reads and writes its fields by index: 0 uri,
 * 1 duration, 2 size, 3 channels, 4 sampleRate, 5 encoding.
 */
public final class RecordingResultIntrospection implements PropertyAccessor {
    public static final PropertyDescriptor descriptor;

    static {
        // A single accessor backs every property, and the index in each RecordProperty chooses the
        // field.
        RecordingResultIntrospection accessor = new RecordingResultIntrospection();
        // Indices 0 to 5 here must line up with the case labels in get and set. Channels and
        // sampleRate use TypeConstants.INT, and the other properties are built through
        // TypeConstants.of.
        descriptor = new PropertyDescriptor(AudioStreamFileRecordingResult.class, new ClassRef[0], new RecordProperty[]{
                new RecordProperty("uri", ClassRefs.DEFAULT, TypeConstants.of(URL.class, true, null), 0, accessor),
                new RecordProperty("duration", ClassRefs.DEFAULT, TypeConstants.of(Double.class, false, null), 1, accessor),
                new RecordProperty("size", ClassRefs.DEFAULT, TypeConstants.of(Long.class, false, null), 2, accessor),
                new RecordProperty("channels", ClassRefs.DEFAULT, TypeConstants.INT, 3, accessor),
                new RecordProperty("sampleRate", ClassRefs.DEFAULT, TypeConstants.INT, 4, accessor),
                new RecordProperty("encoding", ClassRefs.DEFAULT, TypeConstants.of(AudioStreamEncoding.class, false, null), 5, accessor),
        }, new ParamIndexSpec[]{new ParamIndexSpec(0)});
    }

    @Override
    public Object get(int index, Object instance) {
        AudioStreamFileRecordingResult result = (AudioStreamFileRecordingResult) instance;
        switch (index) {
            case 0:
                return result.getUri();
            case 1:
                return result.getDuration();
            case 2:
                return result.getSize();
            case 3:
                return result.getChannels();
            case 4:
                return result.getSampleRate();
            case 5:
                return result.getEncoding();
            default:
                PropertyIndexLogger.error(String.valueOf(index));
                return null;
        }
    }

    @Override
    public void set(Object instance, int index, Object value) {
        // A non-AudioStreamFileRecordingResult instance throws ClassCastException before any index
        // is checked.
        AudioStreamFileRecordingResult result = (AudioStreamFileRecordingResult) instance;
        switch (index) {
            case 0:
                result.setUri((URL) value);
                return;
            case 1:
                // The cast needs an exact box type. An Integer passed as duration is not widened
                // to Double, and an Integer passed as size is not widened to Long; both throw
                // ClassCastException.
                result.setDuration((Double) value);
                return;
            case 2:
                result.setSize((Long) value);
                return;
            case 3:
                // Channels and sampleRate must arrive as Integer, so a Long or Double value fails
                // the cast instead of being narrowed.
                result.setChannels((Integer) value);
                return;
            case 4:
                result.setSampleRate((Integer) value);
                return;
            case 5:
                result.setEncoding((AudioStreamEncoding) value);
                return;
            default:
                // An unknown index only logs, so the call returns normally and leaves the result
                // unchanged.
                PropertyIndexLogger.error(String.valueOf(index));
        }
    }
}
