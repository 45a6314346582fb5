package unnamed;

import expo.modules.splashscreen.SplashScreenOptions;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * The coroutine body that applies new splash screen options (kind 8, the one kind there is).
 */
public final class CoroutineBlock implements Function2<Object, Continuation<? super Unit>, Object> {
    public final int kind;
    public final SplashScreenOptions options;

    public CoroutineBlock(int kind, Object unused, SplashScreenOptions options) {
        this.kind = kind;
        this.options = options;
    }

    @Override
    public Object invoke(Object scope, Continuation<? super Unit> continuation) {
        SplashState.options = options;
        return Unit.INSTANCE;
    }
}
