/*
 * Identifies a village by dimension, anchor position and villager type, and converts it to and
 * from text of the form "dimension|c1,c2,c3|type", where c1 to c3 are the anchor's three integer
 * coordinates.
 */
package com.talvito.villageridentitymod.village;

import net.minecraft.class_2338;
import net.minecraft.class_2960;

public record VillageKey(class_2960 dimension, class_2338 anchor, class_2960 villagerType) {
	public String asString() {
		return this.dimension
				+ "|"
				+ this.anchor.method_10263()
				+ ","
				+ this.anchor.method_10264()
				+ ","
				+ this.anchor.method_10260()
				+ "|"
				+ this.villagerType;
	}

	/**
	 * Returns null on malformed input instead of throwing. The -1 split limit keeps trailing empty
	 * fields, so "a|b|c|d" gives four parts and fails the count check, and a non-integer
	 * coordinate fails parseInt.
	 */
	public static VillageKey parse(String value) {
		String[] parts = value.split("\\|", -1);
		if (parts.length != 3) {
			return null;
		}

		class_2960 dimension = class_2960.method_12829(parts[0]);
		class_2960 villagerType = class_2960.method_12829(parts[2]);
		String[] coordinates = parts[1].split(",", -1);
		if (dimension == null || villagerType == null || coordinates.length != 3) {
			return null;
		}

		try {
			class_2338 anchor = new class_2338(
					Integer.parseInt(coordinates[0]),
					Integer.parseInt(coordinates[1]),
					Integer.parseInt(coordinates[2]));
			return new VillageKey(dimension, anchor, villagerType);
		} catch (NumberFormatException ignored) {
			return null;
		}
	}
}
