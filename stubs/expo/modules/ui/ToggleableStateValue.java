// Stand-in for @expo/ui's ToggleableStateValue (expo-ui is not served): the state of a toggleable
// control.
package expo.modules.ui;

public enum ToggleableStateValue {
    ON,
    OFF,
    INDETERMINATE
}
