package unnamed;

import android.speech.tts.TextToSpeech;

/** Marks a Speech ready once its engine starts. */
public final class InitListener implements TextToSpeech.OnInitListener {
    public final Speech speech;

    public InitListener(int kind, Speech speech) {
        this.speech = speech;
    }

    @Override
    public void onInit(int status) {
        speech.ready = status == TextToSpeech.SUCCESS;
    }
}
