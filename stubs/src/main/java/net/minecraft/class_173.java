// Stand-in for Minecraft's LootContextTypes: the gift type the mod builds.
package net.minecraft;

import java.util.Set;

public final class class_173 {
	public static final class_176 field_16235 = new class_176(Set.of(class_181.field_24424, class_181.field_1226));

	private class_173() {
	}
}
