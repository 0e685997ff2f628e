// Stand-in for Minecraft's LootTable: pools of weighted item entries, read from loot table JSON
// (rolls, weight, minecraft:set_count).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class class_52 {
	public static final class_52 field_948 = new class_52(new JsonObject());
	private final JsonObject json;

	public class_52(JsonObject json) {
		this.json = json;
	}

	public List<class_1799> method_51878(class_8567 context) {
		class_5819 random = context.method_51863().random;
		List<class_1799> stacks = new ArrayList<>();
		if (!json.has("pools")) {
			return stacks;
		}
		// Reads only rolls, entry weights, names and set_count, while Minecraft also applies
		// conditions, other functions and bonus rolls.
		for (JsonElement poolElement : json.getAsJsonArray("pools")) {
			JsonObject pool = poolElement.getAsJsonObject();
			List<JsonObject> entries = new ArrayList<>();
			int totalWeight = 0;
			for (JsonElement entry : pool.getAsJsonArray("entries")) {
				entries.add(entry.getAsJsonObject());
				totalWeight += weight(entry.getAsJsonObject());
			}
			int rolls = number(pool.get("rolls"), random);
			for (int roll = 0; roll < rolls && totalWeight > 0; roll++) {
				int pick = random.method_43048(totalWeight);
				for (JsonObject entry : entries) {
					pick -= weight(entry);
					if (pick < 0) {
						stacks.add(new class_1799(class_2960.method_60654(entry.get("name").getAsString()), count(entry, random)));
						break;
					}
				}
			}
		}
		return stacks;
	}

	private static int weight(JsonObject entry) {
		return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
	}

	private static int count(JsonObject entry, class_5819 random) {
		int count = 1;
		if (entry.has("functions")) {
			for (JsonElement function : entry.getAsJsonArray("functions")) {
				if ("minecraft:set_count".equals(function.getAsJsonObject().get("function").getAsString())) {
					count = number(function.getAsJsonObject().get("count"), random);
				}
			}
		}
		return count;
	}

	/**
	 * A plain number, or a uniform {min, max} range.
	 */
	private static int number(JsonElement value, class_5819 random) {
		// Any object counts as a uniform min-max range, while Minecraft also has binomial and
		// other number providers.
		if (value.isJsonObject()) {
			return random.method_39332(value.getAsJsonObject().get("min").getAsInt(), value.getAsJsonObject().get("max").getAsInt());
		}
		return value.getAsInt();
	}
}
