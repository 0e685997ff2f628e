// Stand-in for Minecraft's LivingEntity: health, damage and death, sleeping, attacker and brain.
package net.minecraft;

import java.util.List;

public abstract class class_1309 extends class_1297 {
	private final class_4095<?> brain;
	/**
	 * Every type starts at 20, unlike Minecraft, which starts each at its max health attribute.
	 */
	private float health = 20.0F;
	private class_1309 attacker;
	private class_2338 sleepingPosition;
	private boolean dead;

	protected class_1309(class_1299<?> type, class_1937 world) {
		super(type, world);
		this.brain = new class_4095<>(List.of(class_4140.field_18451, class_4140.field_18452));
	}

	protected class_1309(class_1299<?> type, class_1937 world, class_4095<?> brain) {
		super(type, world);
		this.brain = brain;
	}

	public class_4095<?> method_18868() {
		return brain;
	}

	@Override
	public boolean method_5805() {
		return super.method_5805() && !dead && health > 0.0F;
	}

	public boolean method_6113() {
		return sleepingPosition != null;
	}

	public void method_18403(class_2338 pos) {
		sleepingPosition = pos;
	}

	public void method_18400() {
		sleepingPosition = null;
	}

	public boolean method_6109() {
		return false;
	}

	public void method_6015(class_1309 attacker) {
		this.attacker = attacker;
	}

	/**
	 * Wakes a sleeper, lowers health, records the attacker and the hurt memories, and at zero
	 * health dies through method_6078 and leaves the world.
	 */
	public void damage(class_1282 source, float amount) {
		method_18400();
		health = Math.max(0.0F, health - amount);
		if (source.method_5529() instanceof class_1309 living) {
			method_6015(living);
			brain.method_24525(class_4140.field_18452, living, 40L);
		}
		brain.method_24525(class_4140.field_18451, source, 40L);
		if (health <= 0.0F) {
			method_6078(source);
			// Removed at once, unlike Minecraft, where a dead living entity stays through its
			// death animation.
			method_31472();
		}
	}

	public void method_6078(class_1282 source) {
		dead = true;
	}

	@Override
	public void method_5773() {
		brain.tickMemories();
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		nbt.method_10549("Health", health);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		health = (float) nbt.method_10574("Health");
	}
}
