/*
 * Passes the model and unmetered flag with the context to NeuralDownloadCoordinator.enqueue,
 * returning the result's toString().
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.neuralDownloadEnqueue(
    model: String,
    unmetered: Boolean,
): String = NeuralDownloadCoordinator.enqueue(context, model, unmetered).toString()
