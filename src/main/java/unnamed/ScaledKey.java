/*
 * Key that pairs a Float scale with a KeyConfig; two keys are equal when both parts match.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class ScaledKey {
	public final Float scale;
	/**
	 * Not final, so reassigning it while the key sits in a hash-based collection changes the key's
	 * hash.
	 */
	public KeyConfig config;

	public ScaledKey(Float scale, KeyConfig config) {
		this.scale = scale;
		this.config = config;
	}


	@Override
	public final boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof ScaledKey)) {
			return false;
		}
		ScaledKey key = (ScaledKey) other;
		if (key.scale.equals(this.scale)) {
			if (Intrinsics.areEqual(key.config, this.config)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		var scaleHash = this.scale.hashCode();
		var configHash = this.config.hashCode();
		var res = ValueHelpers.hashInts(0, scaleHash * 31, 31);
		return configHash + res;
	}
}
