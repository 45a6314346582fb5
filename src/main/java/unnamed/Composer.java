package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records a composition: each composable that runs adds its name and arguments, in order. */
public class Composer {
  public final List<List<Object>> composed = new ArrayList<>();

  public void compose(String name, Object... arguments) {
    List<Object> call = new ArrayList<>(Arrays.asList(arguments));
    call.add(0, name);
    composed.add(call);
  }
}
