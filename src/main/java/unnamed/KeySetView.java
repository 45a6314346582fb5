package unnamed;

/** The keys of a MapMultimap; removing a key removes all its values. */
public class KeySetView {
    public final MapMultimap multimap;

    public KeySetView(MapMultimap multimap) {
        this.multimap = multimap;
    }
}
