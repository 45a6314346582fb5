package unnamed;

/** Names a property: its name and its getter's JVM signature, such as "getCount()I". */
public final class FunctionType {
  public final String name;
  public final String signature;

  public FunctionType(String name, String signature) {
    this.name = name;
    this.signature = signature;
  }
}
