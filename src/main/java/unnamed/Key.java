package unnamed;

/** A key that identifies a value; keys with the same name are equal. */
public class Key {
  public static final Key BOUNDS = new Key("bounds");

  public final String name;

  public Key(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Key && name.equals(((Key) other).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
