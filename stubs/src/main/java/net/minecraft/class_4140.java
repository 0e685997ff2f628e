// Stand-in for Minecraft's MemoryModuleType: the brain memories the mod reads and writes.
package net.minecraft;

public final class class_4140<U> {
	public static final class_4140<class_4208> field_18438 = new class_4140<>("home");
	public static final class_4140<class_4208> field_18440 = new class_4140<>("meeting_point");
	public static final class_4140<class_4142> field_18445 = new class_4140<>("walk_target");
	public static final class_4140<class_1282> field_18451 = new class_4140<>("hurt_by");
	public static final class_4140<class_1309> field_18452 = new class_4140<>("hurt_by_entity");
	public static final class_4140<class_1309> field_18453 = new class_4140<>("nearest_hostile");
	public static final class_4140<Long> field_20616 = new class_4140<>("last_woken");
	public static final class_4140<Long> field_22357 = new class_4140<>("heard_bell_time");
	public static final class_4140<Boolean> field_47762 = new class_4140<>("danger_detected_recently");
	private final String name;

	private class_4140(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "minecraft:" + name;
	}
}
