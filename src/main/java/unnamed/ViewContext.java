package unnamed;

/** The native view a composable is hosted in. */
public class ViewContext {
}
