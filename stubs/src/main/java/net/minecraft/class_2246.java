// Stand-in for Minecraft's Blocks: the blocks, registered by id on first use.
package net.minecraft;

import java.util.Set;

public final class class_2246 {
	public static final class_2248 field_10124 = byId(class_2960.method_60654("minecraft:air"));
	public static final class_2248 field_16332 = byId(class_2960.method_60654("minecraft:bell"));

	private class_2246() {
	}

	/**
	 * The block with this id; every "*_bed" block is in the beds tag.
	 */
	public static synchronized class_2248 byId(class_2960 id) {
		class_2248 block = class_7923.field_41175.get(id);
		if (block == null) {
			boolean bed = id.method_12836().equals("minecraft") && id.method_12832().endsWith("_bed");
			block = class_7923.field_41175.register(id, new class_2248(bed ? Set.of(class_3481.field_16443) : Set.of()));
		}
		return block;
	}
}
