package unnamed;

/**
 * A reference to a property of a class: the class, the property's name and getter signature, and
 * the receiver it is bound to (null for a static property).
 */
public abstract class AbstractLazyFunction {
  public final FunctionContext context;
  public final String name;
  public final String signature;
  public final Object receiver;

  protected AbstractLazyFunction(FunctionContext context, String name, String signature, FunctionType descriptor, Object receiver) {
    this.context = context;
    this.name = descriptor != null ? descriptor.name : name;
    this.signature = descriptor != null ? descriptor.signature : signature;
    this.receiver = receiver;
  }

  protected AbstractLazyFunction(FunctionContext context, FunctionType descriptor) {
    this(context, null, null, descriptor, null);
  }
}
