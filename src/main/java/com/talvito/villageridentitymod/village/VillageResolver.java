/*
 * Works out a VillageKey for a villager and caches it under the villager's UUID. resolve reuses a
 * stored entry only while it is at most 24000 ticks old and the villager's dimension, type, owned
 * home and 64-wide region are unchanged. Otherwise resolveUncached picks an anchor in a fixed
 * order of preference, and the new result replaces the entry. Entries live in a static concurrent
 * map and leave it only through cleanupCache.
 */
package com.talvito.villageridentitymod.village;

import com.talvito.villageridentitymod.profile.VillageBehaviorProfiles;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.util.BrainMemory;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4140;
import net.minecraft.class_4208;

public final class VillageResolver {
	/**
	 * Half-sizes of the box nearestBell scans: 16 on both horizontal axes and 4 on the middle
	 * axis.
	 */
	private static final int BELL_SEARCH_RADIUS = 16;
	private static final int BELL_VERTICAL_RADIUS = 4;
	/**
	 * A bell at squared horizontal distance 4 or less, such as 2 along one axis or (1,1)
	 * diagonally, ends the scan at once.
	 */
	private static final int EARLY_STOP_DISTANCE_SQUARED = 4;
	private static final int REGION_SIZE = 64;
	/**
	 * Entries older than the TTL are rejected on lookup, and entries not read for more than the
	 * stale time are removed by cleanupCache.
	 */
	private static final long CACHE_TTL_TICKS = 24000L;
	private static final long CACHE_STALE_TICKS = 12000L;
	private static final ConcurrentMap<UUID, CacheEntry> CACHE = new ConcurrentHashMap<>();

	private VillageResolver() {
	}

	public static VillageKeyResult resolve(class_3218 level, class_1646 villager) {
		long gameTime = level.method_8510();
		class_2960 dimension = level.method_27983().method_29177();
		class_2960 villagerType = VillageBehaviorProfiles.idOf(villager.method_7231().method_16919());
		class_4208 home = ((IdentityVillagerData) villager).villageridentity$getOwnedHome();
		// This is recomputed on every call, so moving into another 64-wide region invalidates the
		// cache even when nothing else changed.
		class_2338 fallbackAnchor = regionOf(villager.method_24515());
		CacheEntry cached = CACHE.get(villager.method_5667());

		if (cached != null && cached.isValid(level, gameTime, dimension, villagerType, home, fallbackAnchor)) {
			return new VillageKeyResult(cached.result.key(), cached.result.source(), true, gameTime - cached.createdAt);
		}

		VillageKeyResult result = resolveUncached(level, villager, dimension, villagerType, home, fallbackAnchor);
		// The entry is written before any cleanup, and its lastAccessedAt equals gameTime, so the
		// sweep below never drops it.
		CACHE.put(villager.method_5667(), new CacheEntry(result, gameTime, dimension, villagerType, home, fallbackAnchor));
		// Staggered by entity id so cleanup does not run for every villager on the same tick
		if ((gameTime + villager.method_5628()) % CACHE_TTL_TICKS == 0L) {
			// This runs only on cache misses. For example, entity id 5 at gameTime 23995 sums to
			// 24000, a multiple of the TTL, so this call sweeps the map.
			cleanupCache(gameTime);
		}
		return result;
	}

	public static int cacheSize() {
		return CACHE.size();
	}

	/**
	 * Drops entries whose last read was more than 12000 ticks before gameTime and returns the drop
	 * in map size.
	 */
	public static int cleanupCache(long gameTime) {
		int before = CACHE.size();
		CACHE.entrySet().removeIf(entry -> gameTime - entry.getValue().lastAccessedAt > CACHE_STALE_TICKS);
		return before - CACHE.size();
	}

	private static VillageKeyResult resolveUncached(
			class_3218 level,
			class_1646 villager,
			class_2960 dimension,
			class_2960 villagerType,
			class_4208 home,
			class_2338 fallbackAnchor) {
		// The order of preference is: a bell at the remembered meeting point in this dimension,
		// then the nearest bell, then the home, then the region anchor. The source string records
		// which case won.
		Optional<class_4208> meetingPoint = BrainMemory.optional(villager.method_18868(), class_4140.field_18440);
		if (meetingPoint.isPresent()
				&& meetingPoint.get().comp_2207().equals(level.method_27983())
				&& isBell(level, meetingPoint.get().comp_2208())) {
			return result(dimension, meetingPoint.get().comp_2208(), villagerType, "meeting_bell");
		}

		// A home in another dimension is ignored here, so the search is centred on the villager's
		// own position instead.
		class_2338 searchOrigin = home != null && home.comp_2207().equals(level.method_27983())
				? home.comp_2208()
				: villager.method_24515();
		class_2338 nearestBell = nearestBell(level, searchOrigin);
		if (nearestBell != null) {
			return result(dimension, nearestBell, villagerType, "nearest_bell");
		}

		if (home != null && home.comp_2207().equals(level.method_27983())) {
			return result(dimension, home.comp_2208(), villagerType, "home_fallback");
		}

		// Example: a villager at (130, 70, -1) with no bell found and no home in this dimension
		// gets the anchor (128, 0, -64).
		return result(dimension, fallbackAnchor, villagerType, "region_fallback");
	}

	public static boolean isBell(class_3218 level, class_2338 pos) {
		// Returns false without reading the block state when method_22340 rejects pos.
		if (!level.method_22340(pos)) {
			return false;
		}
		return level.method_8320(pos).method_27852(class_2246.field_16332);
	}

	private static VillageKeyResult result(class_2960 dimension, class_2338 anchor, class_2960 villagerType, String source) {
		return new VillageKeyResult(new VillageKey(dimension, anchor.method_10062(), villagerType), source);
	}

	/**
	 * floorDiv rounds negatives away from zero: 130 becomes 128, -1 becomes -64, and the middle
	 * coordinate is always 0.
	 */
	private static class_2338 regionOf(class_2338 pos) {
		return new class_2338(
				Math.floorDiv(pos.method_10263(), REGION_SIZE) * REGION_SIZE,
				0,
				Math.floorDiv(pos.method_10260(), REGION_SIZE) * REGION_SIZE);
	}

	/**
	 * Keeps the candidate with the smallest squared horizontal distance and ignores the middle
	 * coordinate. On a tie, the first candidate found stays.
	 */
	private static class_2338 nearestBell(class_3218 level, class_2338 origin) {
		class_2338 best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (class_2338 candidate : class_2338.method_25996(
				origin, BELL_SEARCH_RADIUS, BELL_VERTICAL_RADIUS, BELL_SEARCH_RADIUS)) {
			int horizontalDistance = squaredHorizontalDistance(origin, candidate);
			// The distance test runs first, so isBell is only called for candidates that would
			// beat the current best.
			if (horizontalDistance >= bestDistance || !isBell(level, candidate)) {
				continue;
			}

			best = candidate.method_10062();
			bestDistance = horizontalDistance;
			// Once this triggers, a closer bell later in the scan is never considered.
			if (horizontalDistance <= EARLY_STOP_DISTANCE_SQUARED) {
				break;
			}
		}
		return best;
	}

	/**
	 * Within the 16 radius the result is at most 512, so the int cannot overflow.
	 */
	private static int squaredHorizontalDistance(class_2338 origin, class_2338 candidate) {
		int dx = origin.method_10263() - candidate.method_10263();
		int dz = origin.method_10260() - candidate.method_10260();
		return dx * dx + dz * dz;
	}

	/**
	 * Records the inputs a result was computed from, so isValid can tell whether the villager's
	 * situation has changed.
	 */
	private static final class CacheEntry {
		private final VillageKeyResult result;
		private final long createdAt;
		private long lastAccessedAt;
		private final class_2960 dimension;
		private final class_2960 villagerType;
		private final class_4208 home;
		private final class_2338 regionAnchor;

		private CacheEntry(
				VillageKeyResult result,
				long createdAt,
				class_2960 dimension,
				class_2960 villagerType,
				class_4208 home,
				class_2338 regionAnchor) {
			this.result = result;
			this.createdAt = createdAt;
			this.lastAccessedAt = createdAt;
			this.dimension = dimension;
			this.villagerType = villagerType;
			this.home = home;
			this.regionAnchor = regionAnchor.method_10062();
		}

		private boolean isValid(
				class_3218 level,
				long gameTime,
				class_2960 dimension,
				class_2960 villagerType,
				class_4208 home,
				class_2338 regionAnchor) {
			// sameHome handles a null home on either side.
			if (gameTime - this.createdAt > CACHE_TTL_TICKS
					|| !this.dimension.equals(dimension)
					|| !this.villagerType.equals(villagerType)
					|| !sameHome(this.home, home)
					|| !this.regionAnchor.equals(regionAnchor)) {
				return false;
			}

			// Results from meeting_bell or nearest_bell are re-checked against the world, so a
			// bell that has since gone forces a fresh resolve.
			if (this.result.source().contains("bell") && !VillageResolver.isBell(level, this.result.key().anchor())) {
				return false;
			}

			// Only hits refresh this, so cleanupCache measures staleness from the last hit or from
			// creation.
			this.lastAccessedAt = gameTime;
			return true;
		}

		private static boolean sameHome(class_4208 first, class_4208 second) {
			return first == null ? second == null : first.equals(second);
		}
	}
}
