/*
 * Exposes the result of EnhancedVoice.compareKernel() as text through toString().
 */
package expo.modules.readerengine

internal fun EnhancedVoice.compareKernelText(): String = compareKernel().toString()
