package unnamed;

/** A crypto object was constructed directly instead of through its factory. */
public class CryptoConstructorException extends Exception {
    public CryptoConstructorException(String message, Throwable cause) {
        super(message, cause);
    }
}
