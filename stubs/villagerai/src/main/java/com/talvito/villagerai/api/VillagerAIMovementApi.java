// Stand-in for the VillagerAI mod's movement API: sets the villager's walk target for the request's
// duration.
package com.talvito.villagerai.api;

import net.minecraft.class_1646;
import net.minecraft.class_4140;
import net.minecraft.class_4142;

public final class VillagerAIMovementApi {
	private VillagerAIMovementApi() {
	}

	public static MovementRequestResult submit(class_1646 villager, MovementRequest request) {
		if (villager.method_6113()) {
			return new MovementRequestResult(false, "villager_sleeping");
		}
		if (request.cancelOnDanger() && villager.method_18868().method_46873(class_4140.field_47762).orElse(false)) {
			return new MovementRequestResult(false, "danger");
		}
		if (!request.replaceExisting() && villager.method_18868().method_46873(class_4140.field_18445).isPresent()) {
			return new MovementRequestResult(false, "busy");
		}
		villager.method_18868().method_24525(class_4140.field_18445,
				new class_4142(request.target(), request.speed(), request.completionRange()), request.durationTicks());
		return new MovementRequestResult(true, "accepted_" + request.targetType().name().toLowerCase());
	}
}
