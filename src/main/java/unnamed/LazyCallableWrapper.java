/*
 * Builds a callable and an invoker on first use through two lazies in PUBLICATION mode. Concurrent
 * first calls may each run an initializer, but all of them see the single value that is published.
 * get and invoke both call the lazily built callable, and getDelegate and getCallableDelegate
 * return that same instance.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public class LazyCallableWrapper extends AbstractLazyFunction implements LazyFunctionInterface {

    public final Lazy callableLazy;
    public final Lazy invokerLazy;

    public LazyCallableWrapper(FunctionContext ctx, String name, String signature, Object target) {
        super(ctx, name, signature, null, target);
        // The index tells the shared LazyInitializer class what to build: 0 feeds callableLazy and
        // 1 feeds invokerLazy.
        this.callableLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new LazyInitializer(this, 0));
        this.invokerLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new LazyInitializer(this, 1));
    }

    public LazyCallableWrapper(FunctionContext ctx, FunctionType paramTypes) {
        super(ctx, paramTypes);
        this.callableLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new LazyInitializer(this, 0));
        this.invokerLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new LazyInitializer(this, 1));
    }

    @Override
    public final FunctionDelegate getDelegate() {
        return (CallableFunction)this.callableLazy.getValue();
    }

    @Override
    public final Object get() {
        return ((CallableFunction)this.callableLazy.getValue()).call();
    }

    @Override
    public final Object invoke() {
        return this.get();
    }

    @Override
    public final CallableFunction getCallableDelegate() {
        return (CallableFunction)this.callableLazy.getValue();
    }
}
