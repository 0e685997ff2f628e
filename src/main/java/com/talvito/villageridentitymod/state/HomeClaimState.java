/*
 * Maps each home position (class_4208) to a single owner UUID plus a lastSeen time. An owner gains
 * a claim through tryClaim, refreshes it with touch and drops it with release or releaseOwner, and
 * no other UUID can claim, touch or release it. cleanup removes claims in the given world whose
 * position fails isValidBed. method_75 and fromNbt turn the map into a compound list under
 * "claims" and back.
 */
package com.talvito.villageridentitymod.state;

import com.talvito.villageridentitymod.util.GlobalPosNbt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_4208;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

public final class HomeClaimState extends class_18 {
	private static final String STATE_ID = "villageridentitymod_home_claims";
	private static final String CLAIMS_KEY = "claims";
	private static final String HOME_KEY = "home";
	private static final String OWNER_KEY = "owner";
	private static final String LAST_SEEN_KEY = "lastSeen";
	private static final class_18.class_8645<HomeClaimState> TYPE = new class_18.class_8645<>(HomeClaimState::new, HomeClaimState::fromNbt, class_4284.field_19212);

	private final Map<class_4208, Claim> claims = new HashMap<>();

	public static HomeClaimState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE, STATE_ID);
	}

	/**
	 * Returns true both for a new claim and for one the same owner already holds. A repeat claim
	 * leaves lastSeen unchanged, because only touch refreshes it.
	 */
	public boolean tryClaim(class_4208 home, UUID owner, long time) {
		Claim existing = this.claims.get(home);
		if (existing != null && !existing.owner.equals(owner)) {
			return false;
		}
		if (existing == null) {
			this.claims.put(home, new Claim(owner, time));
			method_80();
		}
		return true;
	}

	public boolean isClaimedByOther(class_4208 home, UUID owner) {
		Claim claim = this.claims.get(home);
		return claim != null && !claim.owner.equals(owner);
	}

	/**
	 * Calls method_80 on every touch by the owner, even when the time is unchanged. Calls from a
	 * non-owner, or for an unclaimed home, do nothing.
	 */
	public void touch(class_4208 home, UUID owner, long time) {
		Claim claim = this.claims.get(home);
		if (claim != null && claim.owner.equals(owner)) {
			claim.lastSeen = time;
			method_80();
		}
	}

	public void release(class_4208 home, UUID owner) {
		Claim claim = this.claims.get(home);
		if (claim != null && claim.owner.equals(owner)) {
			this.claims.remove(home);
			method_80();
		}
	}

	/**
	 * Removes every claim of the owner at once and reports how many went. For example, with 3
	 * claims of which 2 are the owner's, it returns 2 and calls method_80 once.
	 */
	public int releaseOwner(UUID owner) {
		int before = this.claims.size();
		this.claims.entrySet().removeIf(entry -> entry.getValue().owner.equals(owner));
		int removed = before - this.claims.size();
		if (removed > 0) {
			method_80();
		}
		return removed;
	}

	public void cleanup(class_3218 world, long time) {
		cleanup(world, time, false);
	}

	public CleanupResult cleanup(class_3218 world, long time, boolean dryRun) {
		Iterator<Map.Entry<class_4208, Claim>> iterator = this.claims.entrySet().iterator();
		boolean changed = false;
		int removed = 0;
		while (iterator.hasNext()) {
			Map.Entry<class_4208, Claim> entry = iterator.next();
			class_4208 home = entry.getKey();
			// isValidBed returns false for any home outside this world. Without this skip, a
			// cleanup in one world would delete every claim belonging to other worlds.
			if (!home.comp_2207().equals(world.method_27983()) || isValidBed(world, home)) {
				continue;
			}
			if (!dryRun) {
				iterator.remove();
			}
			changed = true;
			removed++;
		}
		if (changed && !dryRun) {
			method_80();
		}
		return new CleanupResult(removed);
	}

	public int claimCount() {
		return this.claims.size();
	}

	/**
	 * Three outcomes: a home in a different world is false, an unloaded position is true, and
	 * otherwise the result depends on whether the block state there matches
	 * class_3481.field_16443.
	 */
	public static boolean isValidBed(class_3218 world, class_4208 home) {
		if (!home.comp_2207().equals(world.method_27983())) {
			return false;
		}
		// Unloaded positions are treated as still valid
		if (!world.method_22340(home.comp_2208())) {
			return true;
		}
		class_2680 state = world.method_8320(home.comp_2208());
		return state.method_26164(class_3481.field_16443);
	}

	@Override
	public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registryLookup) {
		class_2499 list = new class_2499();
		for (Map.Entry<class_4208, Claim> entry : this.claims.entrySet()) {
			class_2487 claimNbt = new class_2487();
			claimNbt.method_10566(HOME_KEY, GlobalPosNbt.write(entry.getKey()));
			claimNbt.method_25927(OWNER_KEY, entry.getValue().owner);
			// lastSeen is set when a claim is created and refreshed by touch.
			claimNbt.method_10544(LAST_SEEN_KEY, entry.getValue().lastSeen);
			list.add(claimNbt);
		}
		nbt.method_10566(CLAIMS_KEY, list);
		return nbt;
	}

	private static HomeClaimState fromNbt(class_2487 nbt, class_7225.class_7874 registryLookup) {
		HomeClaimState state = new HomeClaimState();
		// Entries without an owner UUID, or whose home GlobalPosNbt.read turns into null, are
		// skipped. A repeated home position keeps the later entry.
		class_2499 list = nbt.method_10554(CLAIMS_KEY, 10);
		for (int i = 0; i < list.size(); i++) {
			class_2487 claimNbt = list.method_10602(i);
			if (!claimNbt.method_25928(OWNER_KEY)) {
				continue;
			}
			class_4208 home = GlobalPosNbt.read(claimNbt.method_10562(HOME_KEY));
			if (home != null) {
				state.claims.put(home, new Claim(claimNbt.method_25926(OWNER_KEY), claimNbt.method_10537(LAST_SEEN_KEY)));
			}
		}
		return state;
	}

	/**
	 * The owner is fixed for the life of the claim, so a different owner needs release followed by
	 * tryClaim.
	 */
	private static final class Claim {
		private final UUID owner;
		private long lastSeen;

		private Claim(UUID owner, long lastSeen) {
			this.owner = owner;
			this.lastSeen = lastSeen;
		}
	}

	/**
	 * In a dry run the count is the number of claims that would have been removed.
	 */
	public record CleanupResult(int removedClaims) {
	}
}
