/*
 * Forwards a model name with the module context to NeuralDownloadCoordinator.cancel, returning its
 * result's toString().
 */
package expo.modules.readerengine

internal suspend fun ReaderEngineModule.neuralDownloadCancel(model: String): String =
    NeuralDownloadCoordinator.cancel(context, model).toString()
