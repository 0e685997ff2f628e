/*
 * Throttles per-world villager identity work and caches crowd checks so that nearby villagers
 * share one scan. State is kept per world in two WeakHashMaps: a TickBudget of heavy-check and
 * movement-request counters, and a map from RegionKey cells to CrowdCache results. budget() resets
 * both counters whenever world.method_8510() returns a value different from the stored one, so the
 * try methods only limit calls made under the same value. crowdStatus reuses a cell's result while
 * its age is at most CROWD_CACHE_TICKS and otherwise rescans and overwrites it, and cleanup prunes
 * entries much older than that.
 */
package com.talvito.villageridentitymod.behavior;

import com.talvito.villageridentitymod.config.VillagerIdentityConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1646;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

public final class IdentityPerformanceManager {
    /**
     * Weak keys let an entry go once its world object is no longer strongly referenced elsewhere.
     */
    private static final Map<class_3218, TickBudget> WORLD_BUDGETS = new WeakHashMap<>();
    private static final Map<class_3218, Map<RegionKey, CrowdCache>> CROWD_CACHE = new WeakHashMap<>();

    /**
     * Cached crowd results are reused up to this age, and cleanup drops entries older than six
     * times this, which is 600.
     */
    private static final long CROWD_CACHE_TICKS = 100L;

    private IdentityPerformanceManager() {
    }

    /**
     * Every villager in the same RegionKey cell gets the same cached result, even though the scan
     * that produced it was centred on whichever villager triggered it. For example, a result
     * stored at 1000 is reused at 1100, because the age of 100 is not above the limit, but it is
     * rescanned at 1101.
     */
    public static CrowdStatus crowdStatus(class_3218 world, class_1646 villager) {
        if (!VillagerIdentityConfig.crowdSafetyEnabled()) {
            // While crowd safety is disabled, this returns without scanning and without reading or
            // writing the cache.
            return new CrowdStatus(false, 0, 0L, "disabled");
        }
        long now = world.method_8510();
        int radius = VillagerIdentityConfig.crowdSafetyRadius();
        RegionKey region = RegionKey.of(villager, radius);
        Map<RegionKey, CrowdCache> cache = CROWD_CACHE.computeIfAbsent(world, ignored -> new HashMap<>());
        CrowdCache cached = cache.get(region);
        if (cached != null && now - cached.time <= CROWD_CACHE_TICKS) {
            return new CrowdStatus(cached.crowded, cached.villagerCount, now - cached.time, "cache");
        }
        int count = countNearbyVillagers(world, villager, radius);
        // The count stops at the threshold, so the stored villagerCount can be lower than the real
        // number of villagers nearby.
        boolean crowded = count >= VillagerIdentityConfig.crowdSafetyVillagerThreshold();
        cache.put(region, new CrowdCache(now, count, crowded));
        return new CrowdStatus(crowded, count, 0L, "scan");
    }

    /**
     * Each successful call uses one unit of the per-world allowance, and it returns false until
     * method_8510 changes. If the configured maximum is zero or negative, this always returns
     * false.
     */
    public static boolean tryUseHeavyCheck(class_3218 world) {
        TickBudget budget = budget(world);
        if (budget.heavyChecksUsed >= VillagerIdentityConfig.maxIdentityHeavyChecksPerTick()) {
            return false;
        }
        budget.heavyChecksUsed++;
        return true;
    }

    public static boolean tryUseMovementRequest(class_3218 world) {
        TickBudget budget = budget(world);
        if (budget.movementRequestsUsed >= VillagerIdentityConfig.maxIdentityMovementRequestsPerTick()) {
            return false;
        }
        budget.movementRequestsUsed++;
        return true;
    }

    /**
     * This does not use up any budget, but it can run a scan, write the cache and reset the
     * counters through crowdStatus and budget.
     */
    public static String debug(class_3218 world, class_1646 villager) {
        CrowdStatus crowd = crowdStatus(world, villager);
        TickBudget budget = budget(world);
        return "performance preset=" + VillagerIdentityConfig.performancePreset()
                + ", crowdSafety=" + VillagerIdentityConfig.crowdSafetyEnabled()
                + ", crowded=" + crowd.crowded()
                + ", nearbyVillagers=" + crowd.nearbyVillagers()
                + ", crowdSource=" + crowd.source()
                + ", crowdCacheAge=" + crowd.cacheAgeTicks() + "t"
                + ", heavyBudget=" + budget.heavyChecksUsed + "/" + VillagerIdentityConfig.maxIdentityHeavyChecksPerTick()
                + ", movementBudget=" + budget.movementRequestsUsed + "/" + VillagerIdentityConfig.maxIdentityMovementRequestsPerTick();
    }

    public static String stats(class_3218 world) {
        TickBudget budget = budget(world);
        return "performance preset=" + VillagerIdentityConfig.performancePreset()
                + ", crowdSafety=" + VillagerIdentityConfig.crowdSafetyEnabled()
                + ", crowdThreshold=" + VillagerIdentityConfig.crowdSafetyVillagerThreshold()
                + ", crowdRadius=" + VillagerIdentityConfig.crowdSafetyRadius()
                + ", heavyBudget=" + budget.heavyChecksUsed + "/" + VillagerIdentityConfig.maxIdentityHeavyChecksPerTick()
                + ", movementBudget=" + budget.movementRequestsUsed + "/" + VillagerIdentityConfig.maxIdentityMovementRequestsPerTick()
                + ", crowdCacheRegions=" + crowdCacheSize(world);
    }

    /**
     * The caller supplies now. With now at 2000, entries stored before 1400 are removed. The
     * return value is how many entries were dropped.
     */
    public static int cleanup(class_3218 world, long now) {
        Map<RegionKey, CrowdCache> cache = CROWD_CACHE.get(world);
        if (cache == null) {
            return 0;
        }
        int before = cache.size();
        cache.entrySet().removeIf(entry -> now - entry.getValue().time > CROWD_CACHE_TICKS * 6L);
        return before - cache.size();
    }

    /**
     * The Long.MIN_VALUE starting time makes sure the first call resets both counters for a fresh
     * budget.
     */
    private static TickBudget budget(class_3218 world) {
        long now = world.method_8510();
        TickBudget budget = WORLD_BUDGETS.computeIfAbsent(world, ignored -> new TickBudget());
        if (budget.time != now) {
            budget.time = now;
            budget.heavyChecksUsed = 0;
            budget.movementRequestsUsed = 0;
        }
        return budget;
    }

    private static int countNearbyVillagers(class_3218 world, class_1646 villager, int radius) {
        // The box query is a coarse filter. The predicate then compares method_5858 against the
        // squared radius, which trims the box corners without taking a square root.
        double radiusSq = (double) radius * radius;
        class_238 box = villager.method_5829().method_1014(radius);
        int threshold = VillagerIdentityConfig.crowdSafetyVillagerThreshold();
        int count = 0;
        for (class_1646 nearby : world.method_8390(class_1646.class, box, candidate -> candidate.method_5805()
                && candidate.method_5858(villager) <= radiusSq)) {
            count++;
            // Stopping at the threshold cuts the scan short, since crowdStatus only needs to know
            // whether the threshold was reached.
            if (count >= threshold) {
                return count;
            }
        }
        return count;
    }

    private static int crowdCacheSize(class_3218 world) {
        Map<RegionKey, CrowdCache> cache = CROWD_CACHE.get(world);
        return cache == null ? 0 : cache.size();
    }

    public record CrowdStatus(boolean crowded, int nearbyVillagers, long cacheAgeTicks, String source) {
    }

    private static final class TickBudget {
        private long time = Long.MIN_VALUE;
        private int heavyChecksUsed;
        private int movementRequestsUsed;
    }

    private record RegionKey(int x, int z) {
        private static RegionKey of(class_1646 villager, int radius) {
            // The cell is at least 8 wide. For example, a radius of 4 still groups villagers into
            // cells 8 wide, while a radius of 24 uses cells 24 wide.
            int cell = Math.max(8, radius);
            return new RegionKey(class_3532.method_15357((double) villager.method_31477() / cell), class_3532.method_15357((double) villager.method_31479() / cell));
        }
    }

    private record CrowdCache(long time, int villagerCount, boolean crowded) {
    }
}
