// Stand-in for Minecraft's Random: a seeded random source.
package net.minecraft;

import java.util.Random;

public class class_5819 {
	private final Random random;

	public class_5819(long seed) {
		this.random = new Random(seed);
	}

	public float method_43057() {
		return random.nextFloat();
	}

	public int method_43048(int bound) {
		return random.nextInt(bound);
	}

	public long method_43055() {
		return random.nextLong();
	}

	/**
	 * Inclusive at both ends.
	 */
	public int method_39332(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}
}
