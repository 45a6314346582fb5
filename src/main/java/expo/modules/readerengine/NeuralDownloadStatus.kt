/*
 * Returns NeuralDownloadCoordinator.status for one model, using the module context, rendered
 * through toString().
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.neuralDownloadStatus(model: String): String =
    NeuralDownloadCoordinator.status(context, model).toString()
