/*
 * Static helpers for three kinds of work: small int hash combiners, string building with
 * StringBuilder in fixed orders, and null or argument checks. Failures are thrown by the JVM or by
 * the shared Validator and Checks classes. The helpers share no state, but appendLong,
 * appendStrings and appendBoolean modify the builder they are given.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function2;

public abstract class ValueHelpers {
  public static int hashInts(final int hash, final int first, final int second) {
    // Integer.hashCode(hash) is hash itself, so this is (hash + first) * second. For example, hash
    // 3, first 4 and second 31 give 217.
    return (Integer.hashCode(hash) + first) * second;
  }

  public static void checkInts(
          final int maxLeftColumn,
          final int stickyColumnStart,
          final int stickyColumnEnd,
          final int freezeColumnStart,
          final int freezeColumnEnd) {
    // Each of the five values goes through Validator.validate in argument order.
    Validator.validate(maxLeftColumn);
    Validator.validate(stickyColumnStart);
    Validator.validate(stickyColumnEnd);
    Validator.validate(freezeColumnStart);
    Validator.validate(freezeColumnEnd);
  }

  public static int rotateHash(final int h, final int a, final int b, final int n, final int extra) {
    // Rotates the sum h + a + b left by n bits, then adds extra. Example: a sum of 1 with n 4 and
    // extra 2 gives 18. Java masks shift counts to five bits, so n 0 leaves the sum unchanged.
    final int x = h + a + b;
    return ((x << n) | (x >>> (32 - n))) + extra;
  }

  public static int hashLong(final int hash, final int mult, final long value) {
    // Long.hashCode folds the long to an int as value XOR value >>> 32; that fold plus hash is
    // then multiplied by mult.
    return (Long.hashCode(value) + hash) * mult;
  }

  public static StringQuery createFromString(final String raw) {
    return new StringQuery(raw).normalize();
  }

  public static ArgumentError createDefault(final String message) {
    // message is passed only to Checks.check; the returned error is built with 0 and does not
    // carry the message.
    Checks.check(message);
    return new ArgumentError(0);
  }

  public static Provider provide(final Class kClass, final String format, final String fontStore, final int cacheId, final Container c) {
    // Resolves a provider from the container, keyed by all four values together.
    return c.resolve(new ProviderKey(kClass, format, fontStore, cacheId));
  }

  public static ClassCastException unexpectedElement(final Iterator it) {
    // Consumes one element, and getClass throws NullPointerException when that element is null.
    // The ClassCastException is returned for the caller to throw, not thrown here.
    final Object next = it.next();
    next.getClass();
    return new ClassCastException();
  }

  public static String concatIntsStrings(final int literalResId, final int resId, final String literalInputType, final String inputType) {
    // Output order differs from parameter order: literalInputType, literalResId, inputType, resId.
    // Example: (1, 2, "a", "b") gives "a1b2".
    final StringBuilder sb = new StringBuilder(literalInputType);
    sb.append(literalResId);
    sb.append(inputType);
    sb.append(resId);
    return sb.toString();
  }

  public static String concatIntString(final int resId, final String inputType) {
    final StringBuilder sb = new StringBuilder(inputType);
    sb.append(resId);
    return sb.toString();
  }

  public static String concatLongString(final long value, final String message) {
    final StringBuilder sb = new StringBuilder(message);
    sb.append(value);
    return sb.toString();
  }

  public static String concatObjectStrings(final Object obj, final String literalFrom, final String from) {
    final StringBuilder sb = new StringBuilder(literalFrom);
    sb.append(obj);
    sb.append(from);
    return sb.toString();
  }

  public static String concatClass(final String format, final Class kClass) {
    final StringBuilder sb = new StringBuilder(format);
    sb.append(kClass);
    return sb.toString();
  }

  public static String concat2(final String format, final String fontStore) {
    final StringBuilder sb = new StringBuilder(format);
    sb.append(fontStore);
    return sb.toString();
  }

  public static String concat3(final String a, final String b, final String c) {
    final StringBuilder sb = new StringBuilder(a);
    sb.append(b);
    sb.append(c);
    return sb.toString();
  }

  public static String concatMixed(final String before, final String after, final String literalAfter, final int beforeId, final int afterId) {
    // The order is before, beforeId, after, afterId, literalAfter. A null first string makes the
    // StringBuilder constructor throw NullPointerException.
    final StringBuilder sb = new StringBuilder(before);
    sb.append(beforeId);
    sb.append(after);
    sb.append(afterId);
    sb.append(literalAfter);
    return sb.toString();
  }

  public static String concat4(final String before, final String beforeId, final String after, final String afterId) {
    final StringBuilder sb = new StringBuilder(before);
    sb.append(beforeId);
    sb.append(after);
    sb.append(afterId);
    return sb.toString();
  }

  public static String concat5(final String literalLevelNine, final String levelNine, final String literalLevelTen, final String levelTen, final String literalLevelEleven) {
    final StringBuilder sb = new StringBuilder(literalLevelNine);
    sb.append(levelNine);
    sb.append(literalLevelTen);
    sb.append(levelTen);
    sb.append(literalLevelEleven);
    return sb.toString();
  }

  public static String appendLong(final StringBuilder builder, final long be, final String literalBe) {
    // These append to the caller's builder, which keeps the added text, and return its full
    // contents rather than only the new part.
    builder.append(be);
    builder.append(literalBe);
    return builder.toString();
  }

  public static String appendStrings(final StringBuilder builder, final String m, final String f, final String s) {
    builder.append(m);
    builder.append(f);
    builder.append(s);
    return builder.toString();
  }

  public static String appendBoolean(final StringBuilder builder, final boolean be, final String literalBe) {
    builder.append(be);
    builder.append(literalBe);
    return builder.toString();
  }

  public static StringBuilder newBuilderLong(final long value, final String prefix, final String suffix) {
    return new StringBuilder(prefix).append(value).append(suffix);
  }

  public static StringBuilder newBuilder2(final String str, final String anotherString) {
    // Starts from an empty builder, so a null str appends the text null instead of throwing.
    return new StringBuilder().append(str).append(anotherString);
  }

  public static StringBuilder newBuilder3(final String before, final String after, final String literalAfter) {
    return new StringBuilder(before).append(after).append(literalAfter);
  }

  public static StringBuilder newBuilderMixed(final String onlyBackThumb, final String clippedThumb, final String literalClippedThumb, final int minTextLength, final int vecFieldLastIndex) {
    // The order is onlyBackThumb, minTextLength, clippedThumb, vecFieldLastIndex,
    // literalClippedThumb.
    return new StringBuilder(onlyBackThumb).append(minTextLength).append(clippedThumb).append(vecFieldLastIndex).append(literalClippedThumb);
  }

  public static void checkNotNull3(final Integer index, final Scope scope, final Function2 function2) {
    // getClass is used only to throw NullPointerException on a null argument, checked in the order
    // index, scope, function2.
    index.getClass();
    scope.getClass();
    function2.getClass();
  }
}
