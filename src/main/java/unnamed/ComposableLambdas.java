package unnamed;

/** Wraps content lambdas for the composer. */
public final class ComposableLambdas {
    private ComposableLambdas() {
    }

    public static LambdaHolder composableLambda(int key, ContentLambda block, ComposerImpl composer) {
        return new LambdaHolder(key, block);
    }
}
