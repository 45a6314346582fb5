package unnamed;

import expo.modules.kotlin.AppContext;

/**
 * The splash screen's module side: whether JS has taken over hiding the splash, and the app context
 * whose scope its work runs in.
 */
public final class SplashController {
    public boolean handled;
    private final AppContext appContext;

    public SplashController(AppContext appContext) {
        this.appContext = appContext;
    }

    public AppContext getAppContext() {
        return appContext;
    }
}
