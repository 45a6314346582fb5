/*
 * Holds shared default shape, motion and typography objects, each built once when the class loads.
 */
package unnamed;

public abstract class ComponentDefaults {
   public static final ShapeSet defaultShapeSet = new ShapeSet(ShapeTokens.defaultShapes);
   public static final MotionScheme defaultMotionScheme = new MotionScheme(MotionTokens.defaultMotion);
   public static final TypographySet defaultTypography = new TypographySet(new TypeScale(15));
}
