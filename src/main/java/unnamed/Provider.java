package unnamed;

/** What a Container holds for one ProviderKey. */
public final class Provider {
    public final ProviderKey key;

    public Provider(ProviderKey key) {
        this.key = key;
    }
}
