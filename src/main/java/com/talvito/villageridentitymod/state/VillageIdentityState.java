/*
 * Keeps per-village player trust scores and per-player event cooldowns in one map of records keyed
 * by the village key string, and saves and restores them as a list of compound tags. Callers get
 * the instance through get, read trust with getTrust or getStoredTrust, and change it with
 * setTrust or adjustTrust, both of which clamp to the IdentityVillagerData range. canRunEvent both
 * checks and, on success, records a cooldown, so one successful call uses up the event. cleanup
 * prunes neutral trust, old cooldowns and empty records, and the public mutators call method_80
 * only after writing or removing an entry.
 */
package com.talvito.villageridentitymod.state;

import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.village.VillageKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

public final class VillageIdentityState extends class_18 {
    private static final String STATE_ID = "villageridentitymod_villages";
    private static final String VILLAGES_KEY = "villages";
    private static final String KEY_KEY = "key";
    private static final String TRUSTS_KEY = "trusts";
    private static final String COOLDOWNS_KEY = "cooldowns";
    private static final String PLAYER_KEY = "player";
    private static final String TRUST_KEY = "trust";
    private static final String EVENT_KEY = "event";
    private static final String TICK_KEY = "tick";
    /**
     * Cleanup drops a cooldown only when its gap exceeds this value; a stamp exactly this many
     * ticks old is kept because the comparison is strictly greater-than.
     */
    private static final long COOLDOWN_RETENTION_TICKS = 720000L;

    private static final class_18.class_8645<VillageIdentityState> TYPE =
            new class_18.class_8645<>(VillageIdentityState::new, VillageIdentityState::fromNbt, class_4284.field_19212);

    /**
     * Keyed by VillageKey.asString(); fromNbt inserts only keys that VillageKey.parse accepts.
     */
    private final Map<String, VillageRecord> villages = new HashMap<>();

    public static VillageIdentityState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE, STATE_ID);
    }

    /**
     * Returns 0 both for an unknown village and for a player with no entry; getStoredTrust tells
     * those apart by returning empty.
     */
    public int getTrust(VillageKey key, UUID playerUuid) {
        VillageRecord record = villages.get(key.asString());
        return record == null ? 0 : record.trusts.getOrDefault(playerUuid, 0);
    }

    public OptionalInt getStoredTrust(VillageKey key, UUID playerUuid) {
        VillageRecord record = villages.get(key.asString());
        if (record == null || !record.trusts.containsKey(playerUuid)) {
            return OptionalInt.empty();
        }

        return OptionalInt.of(record.trusts.get(playerUuid));
    }

    /**
     * Creates the village record on first use and clamps, so 150 is stored as 100; writing the
     * same clamped value again returns before method_80.
     */
    public void setTrust(VillageKey key, UUID playerUuid, int trust) {
        VillageRecord record = villages.computeIfAbsent(key.asString(), ignored -> new VillageRecord());
        int clamped = clamp(trust);
        Integer current = record.trusts.get(playerUuid);
        if (current != null && current == clamped) {
            return;
        }

        record.trusts.put(playerUuid, clamped);
        this.method_80();
    }

    /**
     * A missing entry starts at 0 through getTrust: delta 30 on a new player stores 30, and delta
     * 10 on 95 clamps 105 to 100 and returns 100.
     */
    public int adjustTrust(VillageKey key, UUID playerUuid, int delta) {
        int updated = clamp(getTrust(key, playerUuid) + delta);
        setTrust(key, playerUuid, updated);
        return updated;
    }

    /**
     * With cooldownTicks 1200 and a stamp at 1000, time 2000 gives a gap of 1000 and returns
     * false, while time 2200 returns true and moves the stamp to 2200. A time earlier than the
     * stamp gives a negative gap and also returns false.
     */
    public boolean canRunEvent(VillageKey key, UUID playerUuid, String event, long time, long cooldownTicks) {
        VillageRecord record = villages.computeIfAbsent(key.asString(), ignored -> new VillageRecord());
        // Cooldowns are tracked per player and event within a village.
        String cooldownKey = playerUuid + ":" + event;
        // Long.MIN_VALUE marks a missing entry; a stored stamp of exactly that value would be read
        // the same way.
        long last = record.cooldowns.getOrDefault(cooldownKey, Long.MIN_VALUE);
        if (last != Long.MIN_VALUE && time - last < cooldownTicks) {
            return false;
        }

        record.cooldowns.put(cooldownKey, time);
        this.method_80();
        return true;
    }

    public Set<String> knownVillageKeys() {
        return Set.copyOf(villages.keySet());
    }

    public int villageCount() {
        return villages.size();
    }

    public int totalTrustEntryCount() {
        int count = 0;
        for (VillageRecord record : villages.values()) {
            count += record.trusts.size();
        }

        return count;
    }

    public int totalCooldownCount() {
        int count = 0;
        for (VillageRecord record : villages.values()) {
            count += record.cooldowns.size();
        }

        return count;
    }

    /**
     * With dryRun nothing is removed, so the empty-village count covers only records that were
     * already empty, while a live run also counts records emptied earlier in the same pass. At
     * time 800000, a stamp at 50000 (gap 750000) expires and one at 80000 (gap 720000) stays.
     */
    public CleanupResult cleanup(long time, boolean dryRun) {
        int neutralTrusts = 0;
        int expiredCooldowns = 0;
        int emptyVillages = 0;

        Iterator<Map.Entry<String, VillageRecord>> villageIterator = villages.entrySet().iterator();
        while (villageIterator.hasNext()) {
            Map.Entry<String, VillageRecord> entry = villageIterator.next();
            VillageRecord record = entry.getValue();

            Iterator<Map.Entry<UUID, Integer>> trustIterator = record.trusts.entrySet().iterator();
            while (trustIterator.hasNext()) {
                if (trustIterator.next().getValue() == 0) {
                    neutralTrusts++;
                    if (!dryRun) {
                        trustIterator.remove();
                    }
                }
            }

            Iterator<Map.Entry<String, Long>> cooldownIterator = record.cooldowns.entrySet().iterator();
            while (cooldownIterator.hasNext()) {
                long last = cooldownIterator.next().getValue();
                if (time - last > COOLDOWN_RETENTION_TICKS) {
                    expiredCooldowns++;
                    if (!dryRun) {
                        cooldownIterator.remove();
                    }
                }
            }

            // Checked after both inner loops so that, in a live run, a record emptied by this pass
            // is dropped as well.
            if (record.trusts.isEmpty() && record.cooldowns.isEmpty()) {
                emptyVillages++;
                if (!dryRun) {
                    villageIterator.remove();
                }
            }
        }

        if (neutralTrusts > 0 || expiredCooldowns > 0 || emptyVillages > 0) {
            if (!dryRun) {
                this.method_80();
            }
        }

        return new CleanupResult(neutralTrusts, expiredCooldowns, emptyVillages);
    }

    /**
     * Writes one compound per village with its key string, a trusts list of player UUID and value,
     * and a cooldowns list whose event field holds the full player:event key; fromNbt reads this
     * same layout.
     */
    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registryLookup) {
        class_2499 list = new class_2499();

        for (Map.Entry<String, VillageRecord> entry : villages.entrySet()) {
            class_2487 villageNbt = new class_2487();
            villageNbt.method_10582(KEY_KEY, entry.getKey());

            class_2499 trusts = new class_2499();
            for (Map.Entry<UUID, Integer> trust : entry.getValue().trusts.entrySet()) {
                class_2487 trustNbt = new class_2487();
                trustNbt.method_25927(PLAYER_KEY, trust.getKey());
                trustNbt.method_10569(TRUST_KEY, trust.getValue());
                trusts.add(trustNbt);
            }
            villageNbt.method_10566(TRUSTS_KEY, trusts);

            class_2499 cooldowns = new class_2499();
            for (Map.Entry<String, Long> cooldown : entry.getValue().cooldowns.entrySet()) {
                class_2487 cooldownNbt = new class_2487();
                cooldownNbt.method_10582(EVENT_KEY, cooldown.getKey());
                cooldownNbt.method_10544(TICK_KEY, cooldown.getValue());
                cooldowns.add(cooldownNbt);
            }
            villageNbt.method_10566(COOLDOWNS_KEY, cooldowns);

            list.add(villageNbt);
        }

        nbt.method_10566(VILLAGES_KEY, list);
        return nbt;
    }

    /**
     * Villages whose key VillageKey.parse rejects are skipped whole, trust entries without a
     * player UUID are skipped, and trust is clamped again, so a saved 250 loads as 100. Cooldown
     * entries are taken as stored.
     */
    private static VillageIdentityState fromNbt(class_2487 nbt, class_7225.class_7874 registryLookup) {
        VillageIdentityState state = new VillageIdentityState();
        // 10 is the compound tag type id.
        class_2499 list = nbt.method_10554(VILLAGES_KEY, 10);

        for (int i = 0; i < list.size(); i++) {
            class_2487 villageNbt = list.method_10602(i);
            String key = villageNbt.method_10558(KEY_KEY);
            if (VillageKey.parse(key) == null) {
                continue;
            }

            VillageRecord record = new VillageRecord();
            class_2499 trusts = villageNbt.method_10554(TRUSTS_KEY, 10);
            for (int j = 0; j < trusts.size(); j++) {
                class_2487 trustNbt = trusts.method_10602(j);
                if (trustNbt.method_25928(PLAYER_KEY)) {
                    record.trusts.put(trustNbt.method_25926(PLAYER_KEY), clamp(trustNbt.method_10550(TRUST_KEY)));
                }
            }

            class_2499 cooldowns = villageNbt.method_10554(COOLDOWNS_KEY, 10);
            for (int j = 0; j < cooldowns.size(); j++) {
                class_2487 cooldownNbt = cooldowns.method_10602(j);
                record.cooldowns.put(cooldownNbt.method_10558(EVENT_KEY), cooldownNbt.method_10537(TICK_KEY));
            }

            state.villages.put(key, record);
        }

        return state;
    }

    /**
     * Limits trust to MIN_TRUST..MAX_TRUST, -100 to 100, so -130 becomes -100.
     */
    private static int clamp(int trust) {
        return Math.max(IdentityVillagerData.MIN_TRUST, Math.min(IdentityVillagerData.MAX_TRUST, trust));
    }

    /**
     * cooldowns maps the player:event key built in canRunEvent to the tick of the last allowed
     * run.
     */
    private static final class VillageRecord {
        private final Map<UUID, Integer> trusts = new HashMap<>();
        private final Map<String, Long> cooldowns = new HashMap<>();
    }

    public record CleanupResult(int neutralTrustEntriesRemoved, int expiredCooldownsRemoved, int emptyVillageRecordsRemoved) {
    }
}
