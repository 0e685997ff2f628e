/*
 * Drives per-villager identity behaviour from a per-tick entry point. tick spreads home upkeep,
 * family, trade discount, culture, dialogue and gift checks across ticks using an entity-id
 * offset. When the danger provider fires, tick returns early and only the alarm and danger
 * dialogue run. The other public methods forward to the trust, gift, culture and village managers
 * or to HomeClaimState. Home ownership lives in both the villager's owned-home field and the
 * world's HomeClaimState, and updateHome, clearHome and onVillagerDeath keep the two in step;
 * tickWorld runs world-wide cleanups at most once per maintenance interval per world.
 */
package com.talvito.villageridentitymod.behavior;

import com.talvito.villageridentitymod.compat.VillagerIdentityCompat;
import com.talvito.villageridentitymod.dialogue.VillagerDialogueManager;
import com.talvito.villageridentitymod.family.FamilyManager;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfile;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfiles;
import com.talvito.villageridentitymod.state.HomeClaimState;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.util.BrainMemory;
import com.talvito.villageridentitymod.village.VillageKeyResult;
import com.talvito.villageridentitymod.village.VillageResolver;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3852;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_4208;

public final class VillagerIdentityCoordinator {
    /**
     * One shared provider backs both the tick's early return and isDangerous, so the query reports
     * exactly what gates that return.
     */
    private static final DangerSignalProvider DANGER_SIGNAL_PROVIDER = new VanillaDangerSignalProvider();
    /**
     * Passed to method_1014 on the source's bounding box to build the alarm search area.
     */
    private static final int ALARM_RADIUS = 12;
    /**
     * Cap on villagers woken by one wakeNearbyVillagers call, whether forced or not.
     */
    private static final int MAX_WAKE_COUNT = 3;
    /**
     * Window after a villager's last alarm tick in which it raises no soft alarm and is skipped by
     * unforced alarms; hasRecentAlarm uses the same window.
     */
    private static final long ALARM_COOLDOWN_TICKS = 600L;
    /**
     * Minimum gap between social nudges for one villager; the gap counts only from nudges that
     * were actually submitted.
     */
    private static final long SOCIAL_COOLDOWN_TICKS = 900L;
    /**
     * Each interval below makes its check run for a villager once per period, on the tick where
     * time plus the entity id is a multiple of the period.
     */
    private static final int HOME_CHECK_INTERVAL = 40;
    private static final int DIALOGUE_CHECK_INTERVAL = 80;
    private static final int GIFT_CHECK_INTERVAL = 200;
    private static final int FAMILY_CHECK_INTERVAL = 20;
    private static final int TRADE_DISCOUNT_CHECK_INTERVAL = 40;
    private static final int CULTURE_CHECK_INTERVAL = 100;
    /**
     * Minimum ticks between maintenance passes for the same world.
     */
    private static final long MAINTENANCE_INTERVAL_TICKS = 200L;
    /**
     * Last maintenance tick per world; weak keys let an entry go once its world object is no
     * longer referenced elsewhere.
     */
    private static final Map<class_3218, Long> LAST_MAINTENANCE_TICKS = new WeakHashMap<>();

    private VillagerIdentityCoordinator() {
    }

    public static void tick(class_3218 world, class_1646 villager) {
        // The cast needs the villager to carry the IdentityVillagerData members, or a
        // ClassCastException is thrown.
        IdentityVillagerData data = (IdentityVillagerData) villager;
        long time = world.method_8510();
        if (stagger(villager, time, HOME_CHECK_INTERVAL)) {
            updateHome(world, villager, data, time);
        }
        if (stagger(villager, time, FAMILY_CHECK_INTERVAL)) {
            FamilyManager.tick(world, villager, time);
        }
        // While method_18009 holds, discounts are reapplied every 40 ticks; on every tick it does
        // not hold, endTradeSession runs, so a session closes as soon as the condition drops.
        if (villager.method_18009() && stagger(villager, time, TRADE_DISCOUNT_CHECK_INTERVAL)) {
            VillageTrustManager.applyTradeDiscounts(villager);
        }
        if (!villager.method_18009()) {
            VillageTrustManager.endTradeSession(villager);
        }
        // Danger is checked every tick, not staggered, and a hit skips culture, social, dialogue
        // and gift steps for this tick.
        if (DANGER_SIGNAL_PROVIDER.isDangerous(world, villager)) {
            spreadSoftAlarm(world, villager, data, time);
            VillagerDialogueManager.tryDangerLine(world, villager, data, time);
            return;
        }
        boolean socialWindow = VillagerIdentityCompat.isIdentitySocialWindow(world);
        boolean cultureStarted = false;
        if (socialWindow && stagger(villager, time, CULTURE_CHECK_INTERVAL)) {
            cultureStarted = CultureBehaviorManager.tick(world, villager, data, time);
        }
        // A culture routine started this tick replaces the social nudge; on ticks where the
        // culture check is not due, cultureStarted stays false and the nudge runs under its own
        // cooldown.
        if (socialWindow && !cultureStarted) {
            runSocialTick(world, villager, data, time);
        }
        if (socialWindow && stagger(villager, time, DIALOGUE_CHECK_INTERVAL)) {
            VillagerDialogueManager.trySpeak(world, villager, data, time);
        }
        if (socialWindow && stagger(villager, time, GIFT_CHECK_INTERVAL)) {
            GiftManager.tick(world, villager, data, time);
        }
    }

    public static void onTrade(class_1646 villager, class_1657 player) {
        VillageTrustManager.onTrade(villager, player);
    }

    public static void onAttacked(class_1646 villager, class_1309 attacker) {
        VillageTrustManager.onAttacked(villager, attacker);
    }

    public static void onHostileKilled(class_3218 world, class_1588 hostile, class_3222 player) {
        VillageTrustManager.onHostileKilled(world, hostile, player);
    }

    /**
     * Releases the owned home's claim, then lets releaseOwner drop any other claim still under
     * this villager's id, then clears the field.
     */
    public static void onVillagerDeath(class_3218 world, class_1646 villager) {
        HomeClaimState claims = HomeClaimState.get(world);
        IdentityVillagerData data = (IdentityVillagerData) villager;
        class_4208 ownedHome = data.villageridentity$getOwnedHome();
        if (ownedHome != null) {
            claims.release(ownedHome, villager.method_5667());
        }
        claims.releaseOwner(villager.method_5667());
        data.villageridentity$setOwnedHome(null);
    }

    /**
     * Zeroing the source's alarm tick clears its own cooldown, and forced=true lets neighbours
     * still in cooldown be woken; returns how many were woken, at most 3.
     */
    public static int forceAlarm(class_3218 world, class_1646 villager) {
        IdentityVillagerData data = (IdentityVillagerData) villager;
        data.villageridentity$setLastAlarmTick(0L);
        return wakeNearbyVillagers(world, villager, world.method_8510(), true);
    }

    /**
     * Claim, owned-home field and the field_18438 memory are cleared together; a remembered bed
     * left in place would be claimed again by updateHome on its next check.
     */
    public static void clearHome(class_3218 world, class_1646 villager) {
        IdentityVillagerData data = (IdentityVillagerData) villager;
        class_4208 oldHome = data.villageridentity$getOwnedHome();
        if (oldHome != null) {
            HomeClaimState.get(world).release(oldHome, villager.method_5667());
        }
        data.villageridentity$setOwnedHome(null);
        BrainMemory.forget(villager.method_18868(), class_4140.field_18438);
    }

    public static int forceGift(class_3218 world, class_1646 villager, class_3222 player) {
        return GiftManager.forceGift(world, villager, player);
    }

    public static boolean isDangerous(class_3218 world, class_1646 villager) {
        return DANGER_SIGNAL_PROVIDER.isDangerous(world, villager);
    }

    public static long giftCooldownRemaining(class_3218 world, class_1646 villager, class_3222 player) {
        return GiftManager.cooldownRemaining(world, villager, player);
    }

    public static boolean canGiftNow(class_3218 world, class_1646 villager, class_3222 player) {
        return GiftManager.canGiftNow(world, villager, player);
    }

    public static class_2960 selectedGiftTableId(class_1646 villager) {
        return GiftManager.selectedGiftTableId(villager);
    }

    public static int villageTrust(class_3218 world, class_1646 villager, class_3222 player) {
        return VillageTrustManager.villageTrust(world, villager, player);
    }

    public static int effectiveTrust(class_3218 world, class_1646 villager, class_3222 player) {
        return VillageTrustManager.effectiveTrust(world, villager, player);
    }

    public static VillageKeyResult villageKey(class_3218 world, class_1646 villager) {
        return VillageResolver.resolve(world, villager);
    }

    /**
     * Example: last alarm at tick 1000 gives true at 1500 (500 < 600) and false at 1600.
     */
    public static boolean hasRecentAlarm(class_3218 world, class_1646 villager) {
        IdentityVillagerData data = (IdentityVillagerData) villager;
        return world.method_8510() - data.villageridentity$getLastAlarmTick() < ALARM_COOLDOWN_TICKS;
    }

    public static VillagerIdentityCompat.SocialMovementStatus socialMovementStatus(class_3218 world, class_1646 villager) {
        return VillagerIdentityCompat.socialMovementStatus(world, villager, (IdentityVillagerData) villager, world.method_8510());
    }

    public static boolean forceCultureRoutine(class_3218 world, class_1646 villager) {
        return CultureBehaviorManager.force(world, villager);
    }

    public static void tickWorld(class_3218 world) {
        runWorldMaintenance(world, world.method_8510());
    }

    /**
     * An owned home wins: if its bed is still valid the claim is asserted and touched, and memory
     * is pointed back at it; an invalid bed drops claim and field at once. With no owned home, a
     * remembered bed is adopted only when valid and not claimed by another villager.
     */
    private static void updateHome(class_3218 world, class_1646 villager, IdentityVillagerData data, long time) {
        class_4095<class_1646> brain = villager.method_18868();
        HomeClaimState claims = HomeClaimState.get(world);
        class_4208 ownedHome = data.villageridentity$getOwnedHome();
        Optional<class_4208> currentHome = BrainMemory.optional(brain, class_4140.field_18438);
        if (ownedHome != null) {
            if (!HomeClaimState.isValidBed(world, ownedHome)) {
                claims.release(ownedHome, villager.method_5667());
                data.villageridentity$setOwnedHome(null);
                return;
            }
            // Both run on every home check with the current tick, whether or not the claim already
            // exists.
            claims.tryClaim(ownedHome, villager.method_5667(), time);
            claims.touch(ownedHome, villager.method_5667(), time);
            // Memory is rewritten only when it differs, so a correct entry is left untouched.
            if (currentHome.isEmpty() || !currentHome.get().equals(ownedHome)) {
                BrainMemory.remember(brain, class_4140.field_18438, ownedHome);
            }
            return;
        }
        if (currentHome.isPresent()) {
            class_4208 home = currentHome.get();
            if (HomeClaimState.isValidBed(world, home) && !claims.isClaimedByOther(home, villager.method_5667())) {
                claims.tryClaim(home, villager.method_5667(), time);
                data.villageridentity$setOwnedHome(home);
            }
        }
    }

    /**
     * The alarm tick is stamped only if someone was woken or the source itself reports
     * method_6113; otherwise a lone villager with no one to wake tries again on the next tick.
     */
    private static void spreadSoftAlarm(class_3218 world, class_1646 villager, IdentityVillagerData data, long time) {
        if (time - data.villageridentity$getLastAlarmTick() < ALARM_COOLDOWN_TICKS) {
            return;
        }
        int woken = wakeNearbyVillagers(world, villager, time, false);
        if (woken > 0 || villager.method_6113()) {
            data.villageridentity$setLastAlarmTick(time);
        }
    }

    private static int wakeNearbyVillagers(class_3218 world, class_1646 source, long time, boolean forced) {
        // Passing source as the excluded entity keeps it out of its own wake list.
        List<class_1297> nearby = world.method_8333(source, source.method_5829().method_1014(ALARM_RADIUS), entity -> entity instanceof class_1646);
        // Family members first, then nearest
        nearby.sort(Comparator.comparing((class_1297 entity) -> !(entity instanceof class_1646 other && FamilyManager.areFamilyRelated(world, source, other))).thenComparingDouble(entity -> entity.method_5858(source)));
        // Since false sorts before true, family-related villagers lead the list, with ties broken
        // by squared distance to the source.
        int woken = 0;
        for (class_1297 entity : nearby) {
            // Rejected candidates don't count toward the cap; with five candidates where the
            // second is rejected, the first, third and fourth are woken.
            if (woken >= MAX_WAKE_COUNT) break;
            class_1646 villager = (class_1646)entity;
            IdentityVillagerData data = (IdentityVillagerData) villager;
            if (!canWakeForAlarm(villager, data, time, forced)) continue;
            villager.method_18400();
            // field_47762 lasts 240 ticks and canWakeForAlarm refuses villagers still holding it,
            // so even forced alarms can't re-wake them within that time; field_20616 records the
            // alarm tick.
            BrainMemory.remember(villager.method_18868(), class_4140.field_47762, true, 240L);
            BrainMemory.remember(villager.method_18868(), class_4140.field_20616, time);
            // Stamping the woken villager starts its own cooldown, so it won't raise its own soft
            // alarm straight away.
            data.villageridentity$setLastAlarmTick(time);
            ++woken;
        }
        return woken;
    }

    /**
     * forced bypasses only the cooldown test; the method_5805, method_6113, method_18009 and
     * field_47762 tests apply to forced alarms too.
     */
    private static boolean canWakeForAlarm(class_1646 villager, IdentityVillagerData data, long time, boolean forced) {
        if (!villager.method_5805() || !villager.method_6113()) {
            return false;
        }
        if (villager.method_18009()) {
            return false;
        }
        if (!forced && time - data.villageridentity$getLastAlarmTick() < ALARM_COOLDOWN_TICKS) {
            return false;
        }
        return BrainMemory.optional(villager.method_18868(), class_4140.field_47762).isEmpty();
    }

    private static void runSocialTick(class_3218 world, class_1646 villager, IdentityVillagerData data, long time) {
        if (time - data.villageridentity$getLastSocialTick() < SOCIAL_COOLDOWN_TICKS) {
            return;
        }
        VillagerIdentityCompat.SocialMovementStatus status = VillagerIdentityCompat.socialMovementStatus(world, villager, data, time);
        if (!status.allowed()) {
            return;
        }
        VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
        // Example: socialWeight 1.0 and multiplier 1.0 give 0.18, and a child with
        // childSocialWeight 0.5 gets 0.09; the nudge goes on only when method_43057 does not
        // exceed chance.
        float chance = 0.18f * profile.socialWeight() * VillagerIdentityCompat.socialNudgeChanceMultiplier();
        if (villager.method_6109()) {
            chance *= profile.childSocialWeight();
        }
        if (villager.method_59922().method_43057() > chance) {
            return;
        }
        // A family target is tried first only when FamilyManager allows a family nudge for the
        // time since the last social tick; a null from it falls back to the general chooser.
        class_2338 target = FamilyManager.canRunFamilyNudge(time, data.villageridentity$getLastSocialTick()) ? FamilyManager.chooseFamilyTarget(world, villager) : null;
        if (target == null) {
            target = chooseSocialTarget(world, villager, profile);
        }
        if (target == null) {
            return;
        }
        // Example: a first-branch profession at 0.58 with movementWeight 1.5 moves at 0.87.
        float speed = professionSpeed(villager.method_7231().method_16924()) * profile.movementWeight();
        // A refusal from the compat AI returns before the social tick is stamped, so the nudge can
        // be tried again next tick. Without it, a class_4142 holding target, speed and 2 is stored
        // in field_18445 for 240 ticks.
        if (VillagerIdentityCompat.isVillagerAiLoaded()) {
            String targetType = profile.shelterWeight() > profile.outdoorWeight() ? "HOME" : "SOCIAL_TARGET";
            VillagerIdentityCompat.SocialMovementStatus apiStatus = VillagerIdentityCompat.submitSocialMovement(villager, target, speed, 2, 240, targetType, "NORMAL", "identity social movement");
            if (!apiStatus.allowed()) {
                return;
            }
        } else {
            BrainMemory.remember(villager.method_18868(), class_4140.field_18445, new class_4142(target, speed, 2), 240L);
        }
        data.villageridentity$setLastSocialTick(time);
    }

    /**
     * Tries in turn: the owned home when the profile leans to shelter and the home belongs to this
     * world; a meeting target; the nearest living villager within 10 blocks not reporting
     * method_6113; and for outdoor-leaning profiles a random spot. With equal shelter and outdoor
     * weights, the last step is skipped and the result can be null.
     */
    private static class_2338 chooseSocialTarget(class_3218 world, class_1646 villager, VillageBehaviorProfile profile) {
        if (profile.shelterWeight() > profile.outdoorWeight()) {
            class_4208 home = ((IdentityVillagerData) villager).villageridentity$getOwnedHome();
            if (home != null && home.comp_2207().equals(world.method_27983())) {
                return home.comp_2208();
            }
        }
        // Example: meetingBehaviorWeight 2.0 gives min(1, 1.3) = 1, so a meeting target is always
        // tried; 0.5 gives 0.325.
        if (villager.method_59922().method_43057() < Math.min(1.0f, 0.65f * profile.meetingBehaviorWeight())) {
            class_2338 meetingTarget = CultureBehaviorManager.chooseMeetingTarget(world, villager, profile);
            if (meetingTarget != null) {
                return meetingTarget;
            }
        }
        List<class_1297> nearby = world.method_8333(villager, villager.method_5829().method_1014(10.0),
                entity -> entity instanceof class_1646 other && other.method_5805() && !other.method_6113());
        if (!nearby.isEmpty()) {
            nearby.sort(Comparator.comparingDouble(entity -> entity.method_5858(villager)));
            return nearby.get(0).method_24515();
        }
        if (profile.outdoorWeight() > profile.shelterWeight()) {
            class_2338 origin = villager.method_24515();
            // Each horizontal axis gets its own method_39332(-4, 4) offset, and height is kept.
            return origin.method_10069(villager.method_59922().method_39332(-4, 4), 0, villager.method_59922().method_39332(-4, 4));
        }
        return null;
    }

    /**
     * Three pairs of professions get fixed speeds, and every other profession gets 0.5.
     */
    private static float professionSpeed(class_3852 profession) {
        if (profession == class_3852.field_17052 || profession == class_3852.field_17065) {
            return 0.58f;
        }
        if (profession == class_3852.field_17056 || profession == class_3852.field_17057) {
            return 0.52f;
        }
        if (profession == class_3852.field_17060 || profession == class_3852.field_17055) {
            return 0.45f;
        }
        return 0.5f;
    }

    // Offsets periodic checks by entity id so villagers don't all run them on the same tick
    private static boolean stagger(class_1646 villager, long time, int interval) {
        // floorMod keeps the result non-negative even if time plus id is negative; with id 7 and
        // interval 40, the check runs at ticks 33, 73, 113.
        return Math.floorMod(time + villager.method_5628(), interval) == 0;
    }

    /**
     * Runs on the first call for a world, once 200 ticks have passed, or when time has gone back
     * below the last run. Example: last 1000 skips at 1150, runs at 1200, and runs at 50.
     */
    private static void runWorldMaintenance(class_3218 world, long time) {
        long last = LAST_MAINTENANCE_TICKS.getOrDefault(world, Long.MIN_VALUE);
        if (last != Long.MIN_VALUE && time >= last && time - last < MAINTENANCE_INTERVAL_TICKS) {
            return;
        }
        // The stamp is stored before the cleanups, so a cleanup that throws still holds off the
        // next pass for the full interval.
        LAST_MAINTENANCE_TICKS.put(world, time);
        HomeClaimState.get(world).cleanup(world, time);
        VillageResolver.cleanupCache(time);
        CultureBehaviorManager.cleanup(time);
        VillagerDialogueManager.cleanup(time);
        VillageTrustManager.cleanupTemporaryCooldowns(time);
    }
}
