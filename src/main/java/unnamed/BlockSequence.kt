package unnamed

/** A lazy sequence given by the block that yields its elements. */
class BlockSequence(@JvmField val block: suspend SequenceScope<Any?>.() -> Unit)
