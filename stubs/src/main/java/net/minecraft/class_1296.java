// Stand-in for Minecraft's PassiveEntity: a mob with a breeding age that is a baby while negative.
package net.minecraft;

public abstract class class_1296 extends class_1309 {
	private int breedingAge;

	protected class_1296(class_1299<?> type, class_1937 world) {
		super(type, world);
	}

	protected class_1296(class_1299<?> type, class_1937 world, class_4095<?> brain) {
		super(type, world, brain);
	}

	public abstract class_1296 method_7225(class_3218 world, class_1296 mate);

	public int method_5618() {
		return breedingAge;
	}

	public void method_5614(int age) {
		breedingAge = age;
	}

	@Override
	public boolean method_6109() {
		return breedingAge < 0;
	}

	/**
	 * Babies age one tick at a time toward adulthood.
	 */
	@Override
	public void method_5773() {
		super.method_5773();
		if (breedingAge < 0) {
			breedingAge++;
		}
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		super.method_5652(nbt);
		nbt.method_10569("Age", breedingAge);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		super.method_5749(nbt);
		breedingAge = nbt.method_10550("Age");
	}
}
