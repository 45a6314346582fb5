// Stand-in for expo-ui's ShapeType enum (not served as a package): the kinds of shape it draws.
package expo.modules.ui;

public enum ShapeType {
    STAR, PILL_STAR, PILL, CIRCLE, RECTANGLE, POLYGON
}
