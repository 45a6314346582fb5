/*
 * Builds one PropertyDescriptor for AudioStreamFileRecordingOptions when the class loads, and
 * every property in it points back to a single accessor instance. get and set switch on the
 * property's index to reach the matching getter or setter. An index outside 0 to 2 is passed to
 * PropertyIndexLogger; get then returns null and set changes nothing.
 */
package unnamed;

import expo.modules.audio.AudioStreamFileFormat;
import expo.modules.audio.AudioStreamFileRecordingOptions;
import expo.modules.audio.RecordingDirectory;

import java.net.URL;

/**
 * Describes AudioStreamFileRecordingOptions and reads and writes its fields by index: 0 directory,
 * 1 uri, 2 format.
 */
public final class RecordingOptionsIntrospection implements PropertyAccessor {
    public static final PropertyDescriptor descriptor;

    static {
        // One accessor serves all three properties, and the index stored in each RecordProperty
        // tells get and set which field to use.
        RecordingOptionsIntrospection accessor = new RecordingOptionsIntrospection();
        // The indices given here must match the case labels in get and set, or a property would
        // read or write the wrong field.
        descriptor = new PropertyDescriptor(AudioStreamFileRecordingOptions.class, new ClassRef[0], new RecordProperty[]{
                new RecordProperty("directory", ClassRefs.DEFAULT, TypeConstants.of(RecordingDirectory.class, true, null), 0, accessor),
                new RecordProperty("uri", ClassRefs.DEFAULT, TypeConstants.of(URL.class, true, null), 1, accessor),
                new RecordProperty("format", ClassRefs.DEFAULT, TypeConstants.of(AudioStreamFileFormat.class, false, null), 2, accessor),
        }, new ParamIndexSpec[]{new ParamIndexSpec(0)});
    }

    @Override
    public Object get(int index, Object instance) {
        // An instance of the wrong class throws ClassCastException before the index is looked at.
        AudioStreamFileRecordingOptions options = (AudioStreamFileRecordingOptions) instance;
        switch (index) {
            case 0:
                return options.getDirectory();
            case 1:
                return options.getUri();
            case 2:
                return options.getFormat();
            default:
                PropertyIndexLogger.error(String.valueOf(index));
                return null;
        }
    }

    @Override
    public void set(Object instance, int index, Object value) {
        AudioStreamFileRecordingOptions options = (AudioStreamFileRecordingOptions) instance;
        switch (index) {
            case 0:
                // A null value passes the cast and reaches the setter, but a value of any other
                // class throws ClassCastException.
                options.setDirectory((RecordingDirectory) value);
                return;
            case 1:
                options.setUri((URL) value);
                return;
            case 2:
                options.setFormat((AudioStreamFileFormat) value);
                return;
            default:
                PropertyIndexLogger.error(String.valueOf(index));
        }
    }
}
