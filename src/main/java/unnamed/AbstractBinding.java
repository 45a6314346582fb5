/*
 * Pairs a BindingSource and a BindingTarget fixed at construction, with holder, retryCount and
 * lastTouched left as writable public fields.
 */
package unnamed;

public abstract class AbstractBinding {
    public final BindingSource source;
    public final BindingTarget target;
    public BindingHolder holder;
    public int retryCount;
    public long lastTouched;

    public AbstractBinding(BindingSource source, BindingTarget target) {
        this.source = source;
        this.target = target;
    }
}
