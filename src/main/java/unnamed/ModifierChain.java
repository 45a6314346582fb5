package unnamed;

/** A chain of modifiers applied to a composable. */
public class ModifierChain {
}
