package unnamed;

/** A length in dp. */
public class DpValue {
    public final float value;

    public DpValue(float value) {
        this.value = value;
    }
}
