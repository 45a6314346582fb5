package unnamed

internal class KeyStateAdapter(val key: Key) : StateAdapter<ConfigState>() {

    override fun createState(): ConfigState {
        return ConfigState().apply {
            this.key = this@KeyStateAdapter.key
        }
    }

    /**
     * Resets the state only when its stored key differs from this adapter's key; the key is
     * assigned after reset, so the state ends up holding this adapter's key.
     */
    override fun applyState(state: ConfigState) {
        val oldKey = state.key
        val needReset = !(oldKey == key)
        if (needReset) {
            state.reset()
            state.key = key
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyStateAdapter) return false
        if ((other.key == key).not()) { return false }
        return true
    }

    /**
     * The hash uses only key, matching equals, which treats adapters with equal keys as equal.
     */
    override fun hashCode(): Int {
        return key.hashCode() * 31
    }
}
