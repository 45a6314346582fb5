/*
 * Passes four String arguments, by position, to PaperPreparationCoordinator.bind and returns its
 * result.
 */
package expo.modules.readerengine

class BindPreparationExecutor : Function1<Array<Any?>, Any?> {
  override fun invoke(array: Array<Any?>): Any? = PaperPreparationCoordinator.bind(array[0] as String, array[1] as String, array[2] as String, array[3] as String)
}
