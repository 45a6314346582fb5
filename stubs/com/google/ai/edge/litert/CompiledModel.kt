// Stand-in for LiteRT (com.google.ai.edge.litert, not served). No model interpreter is rebuilt: a
// model file runs the kernel registered for its file name in CompiledModel.kernels.
package com.google.ai.edge.litert

import java.io.File
import java.util.concurrent.ConcurrentHashMap

class CompiledModel private constructor(private val kernel: Kernel) : AutoCloseable {
  /** What a model computes: its numbers of input and output tensors, and the outputs of given inputs. */
  class Kernel(val inputs: Int, val outputs: Int, val compute: (List<FloatArray>) -> List<FloatArray>)

  class CpuOptions(val numThreads: Int?, val xnnPackFlags: Int?, val xnnPackWeightCachePath: String?)

  class Options(val accelerator: Accelerator) {
    var cpuOptions: CpuOptions? = null
      private set

    fun setCpuOptions(options: CpuOptions): Options = apply { cpuOptions = options }
  }

  private var closed = false

  fun createInputBuffers(): List<TensorBuffer> = List(kernel.inputs) { TensorBuffer() }

  fun createOutputBuffers(): List<TensorBuffer> = List(kernel.outputs) { TensorBuffer() }

  fun run(inputs: List<TensorBuffer>, outputs: List<TensorBuffer>) {
    check(!closed) { "The model is closed." }
    kernel.compute(inputs.map { it.readFloat() }).forEachIndexed { index, values -> outputs[index].writeFloat(values) }
  }

  override fun close() {
    closed = true
  }

  companion object {
    val kernels = ConcurrentHashMap<String, Kernel>()

    fun create(filePath: String, options: Options, environment: Any?): CompiledModel {
      val file = File(filePath)
      require(file.isFile) { "Model file not found: $filePath" }
      return CompiledModel(kernels[file.name] ?: error("Cannot compile ${file.name} for ${options.accelerator}."))
    }
  }
}
