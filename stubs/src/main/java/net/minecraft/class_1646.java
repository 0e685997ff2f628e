// Stand-in for Minecraft's VillagerEntity: type and profession, trades, its brain's memories, a
// sleep schedule, breeding and NBT.
package net.minecraft;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class class_1646 extends class_3988 {
	private static final List<class_4140<?>> MEMORIES = List.of(class_4140.field_18438, class_4140.field_18440, class_4140.field_18445,
			class_4140.field_18451, class_4140.field_18452, class_4140.field_18453, class_4140.field_20616, class_4140.field_22357,
			class_4140.field_47762);
	/**
	 * Per profession: what the customer pays, what the villager gives.
	 */
	private static final Map<String, List<String[]>> TRADES = Map.of(
			"farmer", List.of(new String[] {"20 minecraft:wheat", "1 minecraft:emerald"},
					new String[] {"1 minecraft:emerald", "6 minecraft:bread"}),
			"librarian", List.of(new String[] {"24 minecraft:paper", "1 minecraft:emerald"},
					new String[] {"9 minecraft:emerald", "1 minecraft:bookshelf"}),
			"armorer", List.of(new String[] {"15 minecraft:coal", "1 minecraft:emerald"},
					new String[] {"5 minecraft:emerald", "1 minecraft:iron_helmet"}),
			"weaponsmith", List.of(new String[] {"15 minecraft:coal", "1 minecraft:emerald"},
					new String[] {"3 minecraft:emerald", "1 minecraft:iron_axe"}),
			"cleric", List.of(new String[] {"32 minecraft:rotten_flesh", "1 minecraft:emerald"},
					new String[] {"4 minecraft:emerald", "1 minecraft:glowstone"}),
			"fisherman", List.of(new String[] {"20 minecraft:string", "1 minecraft:emerald"},
					new String[] {"3 minecraft:emerald", "6 minecraft:cooked_cod"}));
	private class_3850 villagerData = new class_3850(class_3854.field_17073, class_3852.field_17051);

	public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
		super(type, world, new class_4095<class_1646>(MEMORIES));
	}

	@SuppressWarnings("unchecked")
	@Override
	public class_4095<class_1646> method_18868() {
		return (class_4095<class_1646>) super.method_18868();
	}

	public class_3850 method_7231() {
		return villagerData;
	}

	/**
	 * Sets type and profession; a new profession brings its offers.
	 */
	public void method_7195(class_3850 data) {
		if (data.method_16924() != villagerData.method_16924()) {
			method_8264().clear();
			// A fixed table of two trades per profession fills the offers at once here; Minecraft
			// empties the offers on a profession change and draws new ones at random from the
			// profession's trade pool when they are next asked for.
			for (String[] trade : TRADES.getOrDefault(data.method_16924().comp_818(), List.of())) {
				method_8264().add(new class_1914(stack(trade[0]), stack(trade[1])));
			}
		}
		villagerData = data;
	}

	private static class_1799 stack(String text) {
		String[] parts = text.split(" ");
		return new class_1799(class_2960.method_60654(parts[1]), Integer.parseInt(parts[0]));
	}

	@Override
	public void method_5773() {
		super.method_5773();
		if (method_37908() instanceof class_3218 world) {
			method_5958(world);
		}
	}

	/**
	 * The hostiles sensor remembers the nearest hostile within 8 blocks. Then the villager's
	 * schedule: sleep at night with a home, unless woken in the last 100 ticks or panicking (hurt
	 * or a hostile near); wake by day.
	 */
	protected void method_5958(class_3218 world) {
		world.method_8390(class_1588.class, method_5829().method_1014(8.0D), hostile -> hostile.method_5805() && hostile.method_5858(this) <= 64.0D)
				.stream().min(Comparator.comparingDouble(hostile -> hostile.method_5858(this)))
				.ifPresentOrElse(hostile -> method_18868().method_18878(class_4140.field_18453, hostile),
						() -> method_18868().method_18875(class_4140.field_18453));
		Optional<class_4208> home = method_18868().method_46873(class_4140.field_18438);
		Optional<Long> lastWoken = method_18868().method_46873(class_4140.field_20616);
		boolean panicking = method_18868().method_46873(class_4140.field_18451).isPresent()
				|| method_18868().method_46873(class_4140.field_18453).isPresent();
		if (!world.method_23886()) {
			if (method_6113()) {
				method_18400();
			}
		} else if (!method_6113() && home.isPresent() && !method_18009() && !panicking
				&& (lastWoken.isEmpty() || world.method_8510() - lastWoken.get() > 100L)) {
			method_18403(home.get().comp_2208());
		}
	}

	/**
	 * Ending a trade (the customer going to null) clears the offers' special prices, as the
	 * villager's resetCustomer does.
	 */
	@Override
	public void method_8259(class_1657 customer) {
		boolean ended = method_8257() != null && customer == null;
		super.method_8259(customer);
		if (ended) {
			method_8264().forEach(offer -> offer.method_19273(0));
		}
	}

	/**
	 * A completed trade; the mod's mixin hooks in here.
	 */
	@Override
	protected void method_18008(class_1914 offer) {
	}

	/**
	 * Only calls the superclass; Minecraft's villager also reports a hit by a non-null attacker to
	 * the server world as an interaction, which adds gossip about that attacker.
	 */
	@Override
	public void method_6015(class_1309 attacker) {
		super.method_6015(attacker);
	}

	/**
	 * A child of the same profession-less kind, with the type of one parent.
	 */
	@Override
	public class_1646 method_7225(class_3218 world, class_1296 mate) {
		class_1646 child = new class_1646(class_1299.VILLAGER, world);
		// Takes either parent's type at even odds; Minecraft gives half of its children the type
		// of the biome at the birth spot and splits the rest between the two parents.
		class_3854 type = mate instanceof class_1646 other && method_59922().method_43057() < 0.5F
				? other.method_7231().method_16919() : villagerData.method_16919();
		child.method_7195(new class_3850(type, class_3852.field_17051));
		child.method_5614(-24000);
		child.method_5814(method_19538().field_1352, method_19538().field_1351, method_19538().field_1350);
		return child;
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		super.method_5652(nbt);
		nbt.method_10582("Type", villagerData.method_16919().toString());
		nbt.method_10582("Profession", villagerData.method_16924().comp_818());
		class_2487 brain = new class_2487();
		for (class_4140<class_4208> memory : List.of(class_4140.field_18438, class_4140.field_18440)) {
			method_18868().method_46873(memory).ifPresent(pos -> {
				class_2487 posNbt = new class_2487();
				posNbt.method_10582("dimension", pos.comp_2207().method_29177().toString());
				posNbt.entries.put("pos", new int[] {pos.comp_2208().method_10263(), pos.comp_2208().method_10264(), pos.comp_2208().method_10260()});
				brain.method_10566(memory.toString(), posNbt);
			});
		}
		nbt.method_10566("Brain", brain);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		super.method_5749(nbt);
		class_3852 profession = class_7923.field_41195.get(class_2960.method_60655("minecraft", nbt.method_10558("Profession")));
		method_7195(new class_3850(class_3854.byId(class_2960.method_60654(nbt.method_10558("Type"))), profession));
		class_2487 brain = nbt.method_10562("Brain");
		for (class_4140<class_4208> memory : List.of(class_4140.field_18438, class_4140.field_18440)) {
			if (brain.method_10573(memory.toString(), 10)) {
				class_2487 posNbt = brain.method_10562(memory.toString());
				int[] pos = (int[]) posNbt.entries.get("pos");
				class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223,
						class_2960.method_60654(posNbt.method_10558("dimension")));
				method_18868().method_18878(memory, class_4208.method_19443(dimension, new class_2338(pos[0], pos[1], pos[2])));
			}
		}
	}
}
