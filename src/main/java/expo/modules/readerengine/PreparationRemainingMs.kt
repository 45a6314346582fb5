/*
 * Casts the first three arguments to String, passes them in order to
 * PaperPreparationCoordinator.remaining and returns that result as a Double.
 */
package expo.modules.readerengine

class PreparationRemainingMs : Function1<Array<Any?>, Any?> {
  override fun invoke(array: Array<Any?>): Any? = PaperPreparationCoordinator.remaining(array[0] as String, array[1] as String, array[2] as String).toDouble()
}
