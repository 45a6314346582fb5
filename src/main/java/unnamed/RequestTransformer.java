/*
 * Wraps a Kotlin Function1 so callers transform a request through a plain method that returns
 * whatever the function gives back.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

/** Transforms requests with the function it was given. */
public final class RequestTransformer {
    private final Function1<TransformRequest, TransformRequest> transform;

    public RequestTransformer(Function1<TransformRequest, TransformRequest> transform) {
        this.transform = transform;
    }

    public TransformRequest transform(TransformRequest request) {
        return transform.invoke(request);
    }
}
