package unnamed;

import android.speech.tts.TextToSpeech;
import expo.modules.kotlin.AppContext;

/** The system speech of an app context, and whether its engine is ready. */
public final class Speech {
    private final AppContext appContext;
    public TextToSpeech textToSpeech;
    public boolean ready;

    public Speech(AppContext appContext) {
        this.appContext = appContext;
    }

    public AppContext getAppContext() {
        return appContext;
    }
}
