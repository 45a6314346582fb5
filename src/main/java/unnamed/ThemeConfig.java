package unnamed;

/** Theme settings a composable is drawn with. */
public class ThemeConfig {
}
