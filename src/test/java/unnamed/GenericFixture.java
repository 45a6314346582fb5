package unnamed;

/** A class whose constructor declares its own type parameters. */
public final class GenericFixture {
    public <K, V> GenericFixture(K key, V value) {
    }
}
