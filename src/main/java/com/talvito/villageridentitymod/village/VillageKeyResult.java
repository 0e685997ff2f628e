/*
 * Pairs a resolved key with a source label; the short constructor marks the result uncached with
 * age zero.
 */
package com.talvito.villageridentitymod.village;

public record VillageKeyResult(VillageKey key, String source, boolean cached, long cacheAgeTicks) {
	public VillageKeyResult(VillageKey key, String source) {
		this(key, source, false, 0L);
	}
}
