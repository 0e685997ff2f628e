// Stand-in for Minecraft's ReloadableRegistries lookup: the loot tables loaded from the data packs.
package net.minecraft;

import java.util.Map;

public class class_9383 {
	private final Map<class_2960, class_52> lootTables;

	public class_9383(Map<class_2960, class_52> lootTables) {
		this.lootTables = Map.copyOf(lootTables);
	}

	/**
	 * An unknown table is the empty table.
	 */
	public class_52 method_58295(class_5321<class_52> key) {
		return lootTables.getOrDefault(key.method_29177(), class_52.field_948);
	}
}
