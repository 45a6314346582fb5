package unnamed;

import expo.modules.splashscreen.SplashScreenOptions;

/**
 * The app's splash screen: whether JS asked to keep it up, whether it is still showing, and the
 * options it hides with.
 */
public final class SplashState {
    public static volatile boolean requested;
    public static volatile boolean active = true;
    public static volatile SplashScreenOptions options;

    private SplashState() {
    }
}
