// Stand-in for LiteRT (com.google.ai.edge.litert, not served): the hardware a compiled model runs on.
package com.google.ai.edge.litert

enum class Accelerator { CPU, GPU }
