// Stand-in for @expo/ui's SliderColors (expo-ui is not served): the colours of a slider's parts,
// a record that props carry.
package expo.modules.ui;

public final class SliderColors {
}
