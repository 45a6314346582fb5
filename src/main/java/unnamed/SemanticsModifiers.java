package unnamed;

/** Attaches semantics to a modifier chain. */
public final class SemanticsModifiers {
    private SemanticsModifiers() {
    }

    public static ThemeConfig semantics(ThemeConfig modifier, boolean mergeDescendants, SemanticsSetter properties) {
        return modifier.then(properties);
    }
}
