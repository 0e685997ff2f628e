/*
 * Keeps one record per child UUID, holding a guardian UUID list, a village key string, the
 * remaining growth ticks and an inferred flag. get returns the instance held for a world under
 * STATE_ID, and TYPE builds it empty or through fromNbt. Mutators call method_80 only when stored
 * data changes. Timed calls to setGrowthRemaining call it at most once per 20 ticks per child,
 * unless the value reaches zero. method_75 and fromNbt turn the map into a compound list under
 * "children" and back.
 */
package com.talvito.villageridentitymod.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

public final class FamilyState extends class_18 {
	private static final String STATE_ID = "villageridentitymod_families";
	private static final String CHILDREN_KEY = "children";
	private static final String CHILD_KEY = "child";
	private static final String GUARDIANS_KEY = "guardians";
	private static final String GUARDIAN_KEY = "guardian";
	private static final String VILLAGE_KEY = "villageKey";
	private static final String GROWTH_REMAINING_KEY = "growthRemaining";
	private static final String INFERRED_KEY = "inferred";
	private static final class_18.class_8645<FamilyState> TYPE = new class_18.class_8645<>(FamilyState::new, FamilyState::fromNbt, class_4284.field_19212);

	private final Map<UUID, FamilyRecord> children = new HashMap<>();
	/**
	 * Holds, per child, the last time at which a timed growth change called method_80. It lives
	 * only in memory, so after a load the first timed change for each child always calls
	 * method_80.
	 */
	private final Map<UUID, Long> lastGrowthDirtyTicks = new HashMap<>();

	public static FamilyState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE, STATE_ID);
	}

	public Optional<FamilyRecord> getChildRecord(UUID childUuid) {
		return Optional.ofNullable(this.children.get(childUuid));
	}

	public FamilyRecord getOrCreateChild(UUID childUuid) {
		FamilyRecord record = this.children.get(childUuid);
		if (record != null) {
			return record;
		}
		// A new record uses -1 for growth, the same value getGrowthRemaining returns for an
		// unknown child. With no guardians and an empty village key, this record qualifies for
		// removal by cleanup until something fills it in.
		record = new FamilyRecord(List.of(), "", -1L, false);
		this.children.put(childUuid, record);
		method_80();
		return record;
	}

	public void assignFamily(UUID childUuid, List<UUID> guardians, String villageKey, boolean inferred) {
		FamilyRecord existing = this.children.get(childUuid);
		// Replacing the record would lose the growth counter, so it is carried over from the old
		// record, or -1 when there is none.
		long growth = existing == null ? -1L : existing.growthRemaining;
		// List.copyOf throws on a null guardian element and stores an unmodifiable snapshot, so
		// later changes to the caller's list do not reach the record.
		this.children.put(childUuid, new FamilyRecord(List.copyOf(guardians), villageKey, growth, inferred));
		method_80();
	}

	public void setGrowthRemaining(UUID childUuid, long ticks) {
		// Long.MIN_VALUE marks an untimed call, which calls method_80 on every real change.
		setGrowthRemaining(childUuid, ticks, Long.MIN_VALUE);
	}

	public void setGrowthRemaining(UUID childUuid, long ticks, long time) {
		FamilyRecord current = getOrCreateChild(childUuid);
		// Negative input is stored as 0, so a record set through here never returns to -1. For
		// example, ticks of -5 stores 0.
		long clamped = Math.max(0L, ticks);
		// An unchanged value returns before the throttle, so it neither calls method_80 nor moves
		// the child's timestamp.
		if (current.growthRemaining == clamped) {
			return;
		}
		current.growthRemaining = clamped;
		// Short-circuit order matters: shouldDirtyGrowth, which records the time, runs only for
		// timed non-zero changes. Example: changes at times 100, 110 and 120 call method_80 at 100
		// and 120 and skip 110 (110-100 < 20), though the value at 110 is still stored in memory.
		if (time == Long.MIN_VALUE || clamped == 0L || shouldDirtyGrowth(childUuid, time)) {
			method_80();
		}
	}

	public long getGrowthRemaining(UUID childUuid) {
		FamilyRecord record = this.children.get(childUuid);
		return record == null ? -1L : record.growthRemaining;
	}

	public List<UUID> guardiansOf(UUID childUuid) {
		FamilyRecord record = this.children.get(childUuid);
		return record == null ? List.of() : record.guardians();
	}

	/**
	 * Scans every record, so cost grows with the number of children. The result order follows
	 * HashMap iteration and is unspecified.
	 */
	public List<UUID> childrenOf(UUID guardianUuid) {
		List<UUID> result = new ArrayList<>();
		for (Map.Entry<UUID, FamilyRecord> entry : this.children.entrySet()) {
			if (entry.getValue().guardians.contains(guardianUuid)) {
				result.add(entry.getKey());
			}
		}
		return List.copyOf(result);
	}

	public int childRecordCount() {
		return this.children.size();
	}

	public int guardianLinkCount() {
		int count = 0;
		for (FamilyRecord record : this.children.values()) {
			count += record.guardians.size();
		}
		return count;
	}

	/**
	 * A record counts as empty when it has no guardians, an empty village key and growth of 0 or
	 * less, which includes the -1 default. A dry run only counts; it removes nothing and does not
	 * call method_80.
	 */
	public CleanupResult cleanup(boolean dryRun) {
		int emptyRecords = 0;
		Iterator<Map.Entry<UUID, FamilyRecord>> iterator = this.children.entrySet().iterator();
		while (iterator.hasNext()) {
			FamilyRecord record = iterator.next().getValue();
			if (record.guardians.isEmpty() && record.villageKey.isEmpty() && record.growthRemaining <= 0L) {
				emptyRecords++;
				if (!dryRun) {
					iterator.remove();
				}
			}
		}
		if (emptyRecords > 0 && !dryRun) {
			method_80();
		}
		return new CleanupResult(emptyRecords);
	}

	@Override
	public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registryLookup) {
		class_2499 list = new class_2499();
		for (Map.Entry<UUID, FamilyRecord> entry : this.children.entrySet()) {
			class_2487 childNbt = new class_2487();
			childNbt.method_25927(CHILD_KEY, entry.getKey());
			childNbt.method_10582(VILLAGE_KEY, entry.getValue().villageKey);
			childNbt.method_10544(GROWTH_REMAINING_KEY, entry.getValue().growthRemaining);
			childNbt.method_10556(INFERRED_KEY, entry.getValue().inferred);
			class_2499 guardians = new class_2499();
			for (UUID guardian : entry.getValue().guardians) {
				class_2487 guardianNbt = new class_2487();
				guardianNbt.method_25927(GUARDIAN_KEY, guardian);
				guardians.add(guardianNbt);
			}
			childNbt.method_10566(GUARDIANS_KEY, guardians);
			list.add(childNbt);
		}
		nbt.method_10566(CHILDREN_KEY, list);
		return nbt;
	}

	private static FamilyState fromNbt(class_2487 nbt, class_7225.class_7874 registryLookup) {
		FamilyState state = new FamilyState();
		// Child entries without a child UUID are skipped, and guardian entries without a UUID are
		// dropped. If a child UUID repeats, the later entry replaces the earlier one.
		class_2499 list = nbt.method_10554(CHILDREN_KEY, 10);
		for (int i = 0; i < list.size(); i++) {
			class_2487 childNbt = list.method_10602(i);
			if (!childNbt.method_25928(CHILD_KEY)) {
				continue;
			}
			List<UUID> guardians = new ArrayList<>();
			class_2499 guardianList = childNbt.method_10554(GUARDIANS_KEY, 10);
			for (int j = 0; j < guardianList.size(); j++) {
				class_2487 guardianNbt = guardianList.method_10602(j);
				if (guardianNbt.method_25928(GUARDIAN_KEY)) {
					guardians.add(guardianNbt.method_25926(GUARDIAN_KEY));
				}
			}
			state.children.put(childNbt.method_25926(CHILD_KEY), new FamilyRecord(
					List.copyOf(guardians),
					childNbt.method_10558(VILLAGE_KEY),
					childNbt.method_10537(GROWTH_REMAINING_KEY),
					childNbt.method_10577(INFERRED_KEY)
			));
		}
		return state;
	}

	/**
	 * Returns true and records the time when the child has no timestamp yet, or when at least 20
	 * ticks have passed since it. Otherwise it returns false and leaves the timestamp unchanged,
	 * so the 20-tick window counts from the last call that passed.
	 */
	private boolean shouldDirtyGrowth(UUID childUuid, long time) {
		long last = this.lastGrowthDirtyTicks.getOrDefault(childUuid, Long.MIN_VALUE);
		if (last != Long.MIN_VALUE && time - last < 20L) {
			return false;
		}
		this.lastGrowthDirtyTicks.put(childUuid, time);
		return true;
	}

	/**
	 * Only FamilyState can construct records. growthRemaining is the only field changed in place;
	 * assignFamily replaces the other fields by replacing the whole record.
	 */
	public static final class FamilyRecord {
		private List<UUID> guardians;
		private String villageKey;
		private long growthRemaining;
		private boolean inferred;

		private FamilyRecord(List<UUID> guardians, String villageKey, long growthRemaining, boolean inferred) {
			this.guardians = guardians;
			this.villageKey = villageKey;
			this.growthRemaining = growthRemaining;
			this.inferred = inferred;
		}

		public List<UUID> guardians() {
			return guardians;
		}

		public String villageKey() {
			return villageKey;
		}

		public long growthRemaining() {
			return growthRemaining;
		}

		public boolean inferred() {
			return inferred;
		}
	}

	/**
	 * In a dry run the count is the number of records that would have been removed.
	 */
	public record CleanupResult(int emptyFamilyRecordsRemoved) {
	}
}
