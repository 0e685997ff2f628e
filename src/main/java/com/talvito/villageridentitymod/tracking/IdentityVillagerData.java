/*
 * Declares accessors for an owned home position, last alarm, social and dialogue ticks, and
 * per-player gift ticks and trust, plus two default helpers built only on those accessors.
 */
package com.talvito.villageridentitymod.tracking;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_4208;

public interface IdentityVillagerData {
    int MIN_TRUST = -100;
    int MAX_TRUST = 100;

    class_4208 villageridentity$getOwnedHome();

    void villageridentity$setOwnedHome(class_4208 home);

    long villageridentity$getLastAlarmTick();

    void villageridentity$setLastAlarmTick(long tick);

    long villageridentity$getLastSocialTick();

    void villageridentity$setLastSocialTick(long tick);

    long villageridentity$getLastDialogueTick();

    void villageridentity$setLastDialogueTick(long tick);

    long villageridentity$getLastGiftTick(UUID playerUuid);

    void villageridentity$setLastGiftTick(UUID playerUuid, long tick);

    int villageridentity$getTrust(UUID playerUuid);

    void villageridentity$setTrust(UUID playerUuid, int trust);

    Map<UUID, Integer> villageridentity$getTrustMap();

    /**
     * A gift is allowed when the stored tick is negative, when time is before it, or once
     * cooldownTicks have passed: with a stamp at 500 and cooldown 100, time 599 is refused and 600
     * allowed.
     */
    default boolean villageridentity$canGift(UUID playerUuid, long time, long cooldownTicks) {
        long lastGiftTick = villageridentity$getLastGiftTick(playerUuid);
        return lastGiftTick < 0L || time < lastGiftTick || time - lastGiftTick >= cooldownTicks;
    }

    /**
     * Clamps before writing, so -95 with delta -10 stores -100 and the setter never sees an
     * out-of-range value.
     */
    default void villageridentity$adjustTrust(UUID playerUuid, int delta) {
        int current = villageridentity$getTrust(playerUuid);
        villageridentity$setTrust(playerUuid, Math.max(MIN_TRUST, Math.min(MAX_TRUST, current + delta)));
    }
}
