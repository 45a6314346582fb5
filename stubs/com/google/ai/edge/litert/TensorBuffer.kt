// Stand-in for LiteRT (com.google.ai.edge.litert, not served): a model's input or output tensor,
// holding float values.
package com.google.ai.edge.litert

class TensorBuffer internal constructor() : AutoCloseable {
  private var values = FloatArray(0)

  fun writeFloat(data: FloatArray) {
    values = data.copyOf()
  }

  fun readFloat(): FloatArray = values.copyOf()

  override fun close() {
    values = FloatArray(0)
  }
}
