// Stand-in for @expo/ui's SingleChoiceSegmentedButtonRowProps (expo-ui is not served): the props a
// row of single-choice segmented buttons is rendered from.
package expo.modules.ui;

import java.util.List;

public final class SingleChoiceSegmentedButtonRowProps {
    public List modifiers;

    public List getModifiers() { return modifiers; }
}
