package unnamed;

/** Strings that composable content reads from the app's resources. */
public final class StringResources {
    private StringResources() {
    }

    public static String stringResource(ComposerImpl composer, int resId) {
        return composer.context.getResources().getString(resId);
    }
}
