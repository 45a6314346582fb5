package unnamed;

import expo.modules.audio.BaseAudioPlayer;

/** Sets the volume a player plays at. */
public final class VolumeController {
    private VolumeController() {
    }

    public static void apply(BaseAudioPlayer player, Float volume) {
        player.ref.setVolume(volume);
    }
}
