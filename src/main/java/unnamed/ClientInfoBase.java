package unnamed;

/** Base of the client-info value objects that describe the device a request comes from. */
public abstract class ClientInfoBase {
}
