package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * A value source with no arguments; Kotlin sees it as a `() -> R`.
 */
public interface Supplier2<R> extends Function0<R> {
}
