package unnamed;

/** A constructor parameter's index in a record descriptor. */
public final class ParamIndexSpec {
  public final int index;

  public ParamIndexSpec(int index) {
    this.index = index;
  }
}
