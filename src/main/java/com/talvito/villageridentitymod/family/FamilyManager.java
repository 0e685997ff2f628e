/*
 * Tracks villager family ties: which adults are guardians of each child, how much growth a child
 * has left, and which relative a villager should walk toward. Births register both parents
 * directly. A child found without a record instead gets up to two nearby adults with the same
 * village key as inferred guardians. All records live in the FamilyState fetched from the world on
 * each call, so every method reads and writes one shared store. On each tick a child first gets a
 * record if it lacks one, then its remaining growth is counted down and mirrored into the entity
 * through method_5614.
 */
package com.talvito.villageridentitymod.family;

import com.talvito.villageridentitymod.config.VillagerIdentityConfig;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfile;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfiles;
import com.talvito.villageridentitymod.state.FamilyState;
import com.talvito.villageridentitymod.village.VillageKeyResult;
import com.talvito.villageridentitymod.village.VillageResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

public final class FamilyManager {
    private static final int FAMILY_SEARCH_RADIUS = 16;
    private static final int CHILD_FOLLOW_DISTANCE = 9;
    private static final int GUARDIAN_SEEK_DISTANCE = 14;
    private static final long FAMILY_NUDGE_COOLDOWN_TICKS = 600L;
    private static final long GROWTH_TICK_STEP = 20L;

    private FamilyManager() {
    }

    public static void tick(class_3218 world, class_1646 villager, long time) {
        FamilyState state = FamilyState.get(world);
        // Only villagers for which method_6109 holds are treated as children here; other villagers
        // are left untouched.
        if (villager.method_6109()) {
            ensureChildRecord(world, villager, state);
            tickChildGrowth(world, villager, state, time);
        }
    }

    public static void registerBirth(class_3218 world, class_1646 parent,
            class_1296 mate, class_1646 child) {
        // Only a class_1646 mate counts as a second parent. Otherwise nothing is recorded, and the
        // child gets inferred guardians on its first tick.
        if (!(mate instanceof class_1646 otherParent) || child == null) {
            return;
        }
        VillageKeyResult key = VillageResolver.resolve(world, parent);
        FamilyState.get(world).assignFamily(child.method_5667(), List.of(parent.method_5667(), otherParent.method_5667()),
                key.key().asString(), false);
        FamilyState.get(world).setGrowthRemaining(child.method_5667(), VillagerIdentityConfig.childGrowthTicks());
        // The negated growth ticks go to method_5614, the same sign convention tickChildGrowth
        // keeps while counting down.
        child.method_5614(-VillagerIdentityConfig.childGrowthTicks());
    }

    public static class_2338 chooseFamilyTarget(class_3218 world, class_1646 villager) {
        FamilyState state = FamilyState.get(world);
        VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
        // A higher bonding weight shrinks both distances, with floors of 4 and 6. For example,
        // weight 3 gives 9/3 = 3, raised to 4, and 14/3 rounds to at most 5, raised to 6.
        int childFollowDistance = Math.max(4, Math.round(CHILD_FOLLOW_DISTANCE / profile.familyBondingWeight()));
        int guardianSeekDistance = Math.max(6, Math.round(GUARDIAN_SEEK_DISTANCE / profile.familyBondingWeight()));

        if (villager.method_6109()) {
            Optional<class_1646> guardian = nearestLoadedGuardian(world, villager, state);
            // method_5858 is compared against the squared threshold. A child gets a target only
            // when its nearest loaded guardian is beyond the follow distance, and null means no
            // family target.
            if (guardian.isPresent() && guardian.get().method_5858(villager) > childFollowDistance * childFollowDistance) {
                return guardian.get().method_24515();
            }
            return null;
        }

        Optional<class_1646> child = nearestLoadedChild(world, villager, state);
        // Adults likewise target their nearest loaded child only when it is farther away than the
        // seek distance.
        if (child.isPresent() && child.get().method_5858(villager) > guardianSeekDistance * guardianSeekDistance) {
            return child.get().method_24515();
        }
        return null;
    }

    public static boolean canRunFamilyNudge(long time, long lastSocialTick) {
        // Cooldown of 600 ticks: with lastSocialTick 1000 this is false at 1599 and true from 1600
        // on.
        return time - lastSocialTick >= FAMILY_NUDGE_COOLDOWN_TICKS;
    }

    public static boolean areFamilyRelated(class_3218 world, class_1646 first,
            class_1646 second) {
        FamilyState state = FamilyState.get(world);
        // Only direct guardian and child links count, checked in both directions; two children of
        // the same guardian are not related here.
        if (state.guardiansOf(first.method_5667()).contains(second.method_5667())) {
            return true;
        }
        if (state.guardiansOf(second.method_5667()).contains(first.method_5667())) {
            return true;
        }
        return state.childrenOf(first.method_5667()).contains(second.method_5667())
                || state.childrenOf(second.method_5667()).contains(first.method_5667());
    }

    public static String debug(class_3218 world, class_1646 villager) {
        FamilyState state = FamilyState.get(world);
        Optional<FamilyState.FamilyRecord> childRecord = state.getChildRecord(villager.method_5667());
        List<UUID> children = state.childrenOf(villager.method_5667());
        // A villager with a child record is reported as a child, and children=0 is printed without
        // a lookup.
        if (childRecord.isPresent()) {
            FamilyState.FamilyRecord record = childRecord.get();
            return "familyRole=child, guardians=" + record.guardians().size()
                    + ", children=0, inferred=" + record.inferred()
                    + ", familyVillageKey=" + emptyToNone(record.villageKey())
                    + ", childGrowthRemaining=" + formatTicks(record.growthRemaining());
        }
        return "familyRole=" + (children.isEmpty() ? "none" : "guardian")
                + ", guardians=0, children=" + children.size()
                + ", familyRecords=" + state.childRecordCount()
                + ", childGrowthRemaining=none";
    }

    public static long growthRemaining(class_3218 world, class_1646 villager) {
        return FamilyState.get(world).getGrowthRemaining(villager.method_5667());
    }

    private static void ensureChildRecord(class_3218 world, class_1646 child,
            FamilyState state) {
        // A record is built only once, so later ticks return here and inferred guardians are never
        // reassigned.
        Optional<FamilyState.FamilyRecord> existing = state.getChildRecord(child.method_5667());
        if (existing.isPresent()) {
            return;
        }

        VillageKeyResult childKey = VillageResolver.resolve(world, child);
        // Candidate guardians are nearby adults whose village key string matches the child's,
        // nearest first, at most two. The list may be empty.
        List<UUID> guardians = nearbyAdults(world, child).stream()
                .filter(adult -> VillageResolver.resolve(world, adult).key().asString()
                        .equals(childKey.key().asString()))
                .sorted(Comparator.comparingDouble(adult -> adult.method_5858(child)))
                .limit(2)
                .map(class_1297::method_5667)
                .toList();
        state.assignFamily(child.method_5667(), guardians, childKey.key().asString(), true);
        // Growth starts at the full configured value for any child found without a record.
        state.setGrowthRemaining(child.method_5667(), VillagerIdentityConfig.childGrowthTicks());
    }

    private static void tickChildGrowth(class_3218 world, class_1646 child,
            FamilyState state, long time) {
        long remaining = state.getGrowthRemaining(child.method_5667());
        // A negative value means no growth was stored yet, which formatTicks shows as
        // uninitialized, so the full configured duration is used.
        if (remaining < 0) {
            remaining = VillagerIdentityConfig.childGrowthTicks();
        }
        // Once growth reaches zero, the entity value is pinned at 0 and the stored remainder is no
        // longer changed.
        if (remaining <= 0L) {
            child.method_5614(0);
            return;
        }

        // Clamped at zero: 50 becomes 30, then 10, then 0 on successive calls. The min with
        // Integer.MAX_VALUE keeps the int cast from overflowing before negation.
        long updated = Math.max(0L, remaining - GROWTH_TICK_STEP);
        state.setGrowthRemaining(child.method_5667(), updated, time);
        child.method_5614((int) -Math.min(Integer.MAX_VALUE, updated));
    }

    private static Optional<class_1646> nearestLoadedGuardian(class_3218 world,
            class_1646 child, FamilyState state) {
        List<UUID> guardians = state.guardiansOf(child.method_5667());
        // UUIDs are resolved through the world. Guardians that resolve to no class_1646 or fail
        // method_5805 are dropped, and the closest of the rest wins.
        return guardians.stream()
                .map(world::method_14190)
                .filter(class_1646.class::isInstance)
                .map(class_1646.class::cast)
                .filter(class_1297::method_5805)
                .min(Comparator.comparingDouble(guardian -> guardian.method_5858(child)));
    }

    private static Optional<class_1646> nearestLoadedChild(class_3218 world,
            class_1646 guardian, FamilyState state) {
        return state.childrenOf(guardian.method_5667()).stream()
                .map(world::method_14190)
                .filter(class_1646.class::isInstance)
                .map(class_1646.class::cast)
                .filter(child -> child.method_5805() && child.method_6109())
                .min(Comparator.comparingDouble(child -> child.method_5858(guardian)));
    }

    private static List<class_1646> nearbyAdults(class_3218 world,
            class_1646 child) {
        List<class_1646> adults = new ArrayList<>();
        for (class_1297 entity : world.method_8335(child, child.method_5829().method_1014(FAMILY_SEARCH_RADIUS))) {
            if (entity instanceof class_1646 villager
                    && villager.method_5805()
                    && !villager.method_6109()) {
                adults.add(villager);
            }
        }
        return adults;
    }

    private static String formatTicks(long ticks) {
        if (ticks < 0) {
            return "uninitialized";
        }
        long days = ticks / VillagerIdentityConfig.TICKS_PER_MINECRAFT_DAY;
        // Minutes count 20 ticks per second and wrap at 20: 30000 ticks is 25 minutes, printed as
        // 5m.
        long minutes = (ticks / 20L / 60L) % 20L;
        return days + "d " + minutes + "m";
    }

    private static String emptyToNone(String value) {
        return value == null || value.isEmpty() ? "none" : value;
    }
}
