package unnamed;

/** An elevation in dp. */
public final class FloatSpec extends DpValue {
    public FloatSpec(float value) {
        super(value);
    }
}
