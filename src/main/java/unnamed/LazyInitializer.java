/*
 * Finds, on demand, the reflective member behind a property reference and returns a
 * CallableFunction that reads it. The search starts at the receiver's runtime class, or at the
 * declaring owner when there is no receiver, and walks up the superclasses. The kind chooses
 * between a zero-argument method and a declared field.
 */
package unnamed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import kotlin.jvm.functions.Function0;

/**
 * Builds a property reference's delegates: kind 0 calls the getter named by the signature, kind 1
 * reads the backing field named like the property.
 */
public final class LazyInitializer implements Function0<Object> {
  public final LazyCallableWrapper reference;
  public final int kind;

  public LazyInitializer(LazyCallableWrapper reference, int kind) {
    this.reference = reference;
    this.kind = kind;
  }

  @Override
  public Object invoke() {
    final Object receiver = reference.receiver;
    Class<?> type = receiver != null ? receiver.getClass() : reference.context.owner;
    for (; type != null; type = type.getSuperclass()) {
      // For the signature "getCount()I", the getter name is the text before '(', which is
      // "getCount".
      final AccessibleObject member = kind == 0
          ? findGetter(type, reference.signature.substring(0, reference.signature.indexOf('(')))
          : findField(type, reference.name);
      if (member != null) {
        // Needed because declared members may be private; without it, invoke or get would throw
        // IllegalAccessException.
        member.setAccessible(true);
        return (CallableFunction) () -> {
          try {
            // A null receiver is passed through as-is, which works only for static members.
            return member instanceof Method ? ((Method) member).invoke(receiver) : ((Field) member).get(receiver);
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
          }
        };
      }
    }
    // Reached only when neither the start class nor any superclass declares a matching member.
    throw new IllegalStateException("No member for " + reference.name + " in " + reference.context.owner);
  }

  private static Method findGetter(Class<?> type, String name) {
    for (Method method : type.getDeclaredMethods()) {
      // Returns the first zero-parameter method with that name in getDeclaredMethods order.
      if (method.getName().equals(name) && method.getParameterCount() == 0) {
        return method;
      }
    }
    return null;
  }

  private static Field findField(Class<?> type, String name) {
    try {
      return type.getDeclaredField(name);
    } catch (NoSuchFieldException e) {
      return null;
    }
  }
}
