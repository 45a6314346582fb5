// Stand-in for expo-ui's ShapeProps record (not served as a package): the props of its shape
// composable.
package expo.modules.ui;

import android.graphics.Color;

import expo.modules.kotlin.records.Record;

public class ShapeProps implements Record {
    public float cornerRounding;
    public float smoothing;
    public float innerRadius = 0.5f;
    public float radius = 1f;
    public CornerRadii cornerRadii;
    public ShapeType type = ShapeType.CIRCLE;
    public int verticesCount = 6;
    public Color color;

    public float getCornerRounding() {
        return cornerRounding;
    }

    public float getSmoothing() {
        return smoothing;
    }

    public float getInnerRadius() {
        return innerRadius;
    }

    public float getRadius() {
        return radius;
    }

    public CornerRadii getCornerRadii() {
        return cornerRadii;
    }

    public ShapeType getType() {
        return type;
    }

    public int getVerticesCount() {
        return verticesCount;
    }

    public Color getColor() {
        return color;
    }
}
