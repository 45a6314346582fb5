package unnamed;

/**
 * A record that describes itself: its class, properties and their accessor.
 */
public interface IntrospectionHolder {
    PropertyDescriptor getIntrospectionData();
}
