/*
 * Splash controller callback whose behavior depends on mode. Mode 0 marks the request handled,
 * mode 1 clears the static active flag unless a request was handled, and any other mode launches a
 * coroutine with the options passed. Mode 0 must therefore run before mode 1 for the splash to
 * stay active.
 */
package unnamed;

import expo.modules.splashscreen.SplashScreenOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SplashScreenCallback implements Function1 {
    public final int mode;
    public final SplashController owner;

    public SplashScreenCallback(SplashController controller, int mode) {
        this.mode = mode;
        this.owner = controller;
    }

    @Override
    public final Object invoke(Object rawArgs) {
        SplashController controller = this.owner;
        switch (this.mode) {
            case 0:
                ((Object[]) rawArgs).getClass();
                // Sets both the per-controller flag that mode 1 checks and the static requested
                // flag, then returns TRUE.
                controller.handled = true;
                SplashState.requested = true;
                return Boolean.TRUE;
            case 1:
                ((Object[]) rawArgs).getClass();
                if (!controller.handled) {
                    SplashState.active = false;
                }
                return Unit.INSTANCE;
            default:
                Object[] args = (Object[]) rawArgs;
                args.getClass();
                // The first argument must be SplashScreenOptions. It is wrapped in a
                // CoroutineBlock of kind 8 and launched through Coroutines.launch on the app
                // context's h.
                return Coroutines.launch(controller.getAppContext().h, null, null, new CoroutineBlock(8, null, (SplashScreenOptions) args[0]), 3);
        }
    }
}
