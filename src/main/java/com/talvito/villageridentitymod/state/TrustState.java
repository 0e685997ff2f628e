/*
 * Keeps, for each villager UUID, two maps keyed by player UUID: an integer trust value and the
 * tick of the last gift. Readers return a caller-supplied fallback when nothing is stored. Setters
 * and merges create the villager record on demand and call method_80 only when a value actually
 * changes. cleanup drops zero trust entries and villager records left with no data. method_75 and
 * fromNbt turn the records into a compound list under "villagers" and back.
 */
package com.talvito.villageridentitymod.state;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

public final class TrustState extends class_18 {
	private static final String STATE_ID = "villageridentitymod_trust";
	private static final String VILLAGERS_KEY = "villagers";
	private static final String VILLAGER_KEY = "villager";
	private static final String TRUSTS_KEY = "trusts";
	private static final String GIFTS_KEY = "gifts";
	private static final String PLAYER_KEY = "player";
	private static final String TRUST_KEY = "trust";
	private static final String TICK_KEY = "tick";
	private static final class_18.class_8645<TrustState> TYPE = new class_18.class_8645<>(TrustState::new, TrustState::fromNbt, class_4284.field_19212);

	private final Map<UUID, Record> records = new HashMap<>();

	public static TrustState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE, STATE_ID);
	}

	/**
	 * The fallback covers both a missing villager record and a missing player entry, so a caller
	 * cannot tell those apart from a stored value equal to the fallback. getStoredTrust can.
	 */
	public int getTrust(UUID villagerUuid, UUID playerUuid, int fallback) {
		Record record = this.records.get(villagerUuid);
		return record == null ? fallback : record.trusts.getOrDefault(playerUuid, fallback);
	}

	public OptionalInt getStoredTrust(UUID villagerUuid, UUID playerUuid) {
		Record record = this.records.get(villagerUuid);
		if (record != null && record.trusts.containsKey(playerUuid)) {
			return OptionalInt.of(record.trusts.get(playerUuid));
		}
		return OptionalInt.empty();
	}

	public boolean hasVillagerRecord(UUID villagerUuid) {
		return this.records.containsKey(villagerUuid);
	}

	public int villagerRecordCount() {
		return this.records.size();
	}

	public int trustEntryCount(UUID villagerUuid) {
		Record record = this.records.get(villagerUuid);
		return record == null ? 0 : record.trusts.size();
	}

	public int totalTrustEntryCount() {
		int count = 0;
		for (Record record : this.records.values()) {
			count += record.trusts.size();
		}
		return count;
	}

	public int totalGiftEntryCount() {
		int count = 0;
		for (Record record : this.records.values()) {
			count += record.gifts.size();
		}
		return count;
	}

	/**
	 * The record is created before the comparison, so even a first write leaves a record behind.
	 * The Integer is unboxed for the comparison, so equal values match by value; for example,
	 * storing 5 over 5 returns without calling method_80.
	 */
	public void setTrust(UUID villagerUuid, UUID playerUuid, int trust) {
		Record record = this.records.computeIfAbsent(villagerUuid, uuid -> new Record());
		Integer current = record.trusts.get(playerUuid);
		if (current != null && current == trust) {
			return;
		}
		record.trusts.put(playerUuid, trust);
		method_80();
	}

	public long getLastGiftTick(UUID villagerUuid, UUID playerUuid, long fallback) {
		Record record = this.records.get(villagerUuid);
		return record == null ? fallback : record.gifts.getOrDefault(playerUuid, fallback);
	}

	/**
	 * As in setTrust, the Long is unboxed before the comparison, so an equal tick is a no-op.
	 */
	public void setLastGiftTick(UUID villagerUuid, UUID playerUuid, long tick) {
		Record record = this.records.computeIfAbsent(villagerUuid, uuid -> new Record());
		Long current = record.gifts.get(playerUuid);
		if (current != null && current == tick) {
			return;
		}
		record.gifts.put(playerUuid, tick);
		method_80();
	}

	/**
	 * Zero trust entries are removed first, and only then is the record tested for emptiness. This
	 * lets a real run also drop a villager whose only trusts were zero and who has no gifts. For
	 * example, with trusts {A:0, B:3} and no gifts, A is removed and the record is kept.
	 */
	public CleanupResult cleanup(boolean dryRun) {
		int neutralTrusts = 0;
		int emptyRecords = 0;
		Iterator<Map.Entry<UUID, Record>> recordIterator = this.records.entrySet().iterator();
		while (recordIterator.hasNext()) {
			Map.Entry<UUID, Record> entry = recordIterator.next();
			Record record = entry.getValue();
			Iterator<Map.Entry<UUID, Integer>> trustIterator = record.trusts.entrySet().iterator();
			while (trustIterator.hasNext()) {
				if (trustIterator.next().getValue() == 0) {
					neutralTrusts++;
					if (!dryRun) {
						trustIterator.remove();
					}
				}
			}
			if (record.trusts.isEmpty() && record.gifts.isEmpty()) {
				emptyRecords++;
				if (!dryRun) {
					recordIterator.remove();
				}
			}
		}
		if ((neutralTrusts > 0 || emptyRecords > 0) && !dryRun) {
			method_80();
		}
		return new CleanupResult(neutralTrusts, emptyRecords);
	}

	/**
	 * Values already stored win. For example, with A=5 stored, merging {A:2, B:1} adds only B. An
	 * empty input returns before any record is created.
	 */
	public void mergeTrusts(UUID villagerUuid, Map<UUID, Integer> trusts) {
		if (trusts.isEmpty()) {
			return;
		}
		Record record = this.records.computeIfAbsent(villagerUuid, uuid -> new Record());
		boolean changed = false;
		for (Map.Entry<UUID, Integer> entry : trusts.entrySet()) {
			if (!record.trusts.containsKey(entry.getKey())) {
				record.trusts.put(entry.getKey(), entry.getValue());
				changed = true;
			}
		}
		if (changed) {
			method_80();
		}
	}

	/**
	 * The larger tick wins per player. For example, with 100 stored, an incoming 80 is ignored and
	 * an incoming 150 replaces it.
	 */
	public void mergeGifts(UUID villagerUuid, Map<UUID, Long> gifts) {
		if (gifts.isEmpty()) {
			return;
		}
		Record record = this.records.computeIfAbsent(villagerUuid, uuid -> new Record());
		boolean changed = false;
		for (Map.Entry<UUID, Long> entry : gifts.entrySet()) {
			Long current = record.gifts.get(entry.getKey());
			if (current == null || entry.getValue() > current) {
				record.gifts.put(entry.getKey(), entry.getValue());
				changed = true;
			}
		}
		if (changed) {
			method_80();
		}
	}

	@Override
	public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registryLookup) {
		class_2499 villagers = new class_2499();
		for (Map.Entry<UUID, Record> entry : this.records.entrySet()) {
			class_2487 villagerNbt = new class_2487();
			villagerNbt.method_25927(VILLAGER_KEY, entry.getKey());
			class_2499 trusts = new class_2499();
			for (Map.Entry<UUID, Integer> trust : entry.getValue().trusts.entrySet()) {
				class_2487 trustNbt = new class_2487();
				trustNbt.method_25927(PLAYER_KEY, trust.getKey());
				trustNbt.method_10569(TRUST_KEY, trust.getValue());
				trusts.add(trustNbt);
			}
			villagerNbt.method_10566(TRUSTS_KEY, trusts);
			class_2499 gifts = new class_2499();
			for (Map.Entry<UUID, Long> gift : entry.getValue().gifts.entrySet()) {
				class_2487 giftNbt = new class_2487();
				giftNbt.method_25927(PLAYER_KEY, gift.getKey());
				giftNbt.method_10544(TICK_KEY, gift.getValue());
				gifts.add(giftNbt);
			}
			villagerNbt.method_10566(GIFTS_KEY, gifts);
			villagers.add(villagerNbt);
		}
		nbt.method_10566(VILLAGERS_KEY, villagers);
		return nbt;
	}

	private static TrustState fromNbt(class_2487 nbt, class_7225.class_7874 registryLookup) {
		TrustState state = new TrustState();
		// Villager entries without a villager UUID are skipped, as are trust and gift entries
		// without a player UUID. A villager entry whose lists are empty still produces an empty
		// record.
		class_2499 villagers = nbt.method_10554(VILLAGERS_KEY, 10);
		for (int i = 0; i < villagers.size(); i++) {
			class_2487 villagerNbt = villagers.method_10602(i);
			if (!villagerNbt.method_25928(VILLAGER_KEY)) {
				continue;
			}
			Record record = new Record();
			class_2499 trusts = villagerNbt.method_10554(TRUSTS_KEY, 10);
			for (int j = 0; j < trusts.size(); j++) {
				class_2487 trustNbt = trusts.method_10602(j);
				if (trustNbt.method_25928(PLAYER_KEY)) {
					record.trusts.put(trustNbt.method_25926(PLAYER_KEY), trustNbt.method_10550(TRUST_KEY));
				}
			}
			class_2499 gifts = villagerNbt.method_10554(GIFTS_KEY, 10);
			for (int j = 0; j < gifts.size(); j++) {
				class_2487 giftNbt = gifts.method_10602(j);
				if (giftNbt.method_25928(PLAYER_KEY)) {
					record.gifts.put(giftNbt.method_25926(PLAYER_KEY), giftNbt.method_10537(TICK_KEY));
				}
			}
			state.records.put(villagerNbt.method_25926(VILLAGER_KEY), record);
		}
		return state;
	}

	/**
	 * Both maps are created with the record and never replaced, so every mutation works on them in
	 * place.
	 */
	private static final class Record {
		private final Map<UUID, Integer> trusts = new HashMap<>();
		private final Map<UUID, Long> gifts = new HashMap<>();
	}

	/**
	 * In a dry run the counts are those the same state would have lost.
	 */
	public record CleanupResult(int neutralTrustEntriesRemoved, int emptyVillagerRecordsRemoved) {
	}
}
