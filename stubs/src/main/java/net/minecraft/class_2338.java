// Stand-in for Minecraft's BlockPos: an immutable block position.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class class_2338 {
	private final int x;
	private final int y;
	private final int z;

	public class_2338(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static class_2338 ofFloored(class_243 pos) {
		return new class_2338((int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350));
	}

	public int method_10263() {
		return x;
	}

	public int method_10264() {
		return y;
	}

	public int method_10260() {
		return z;
	}

	public class_2338 method_10062() {
		return this;
	}

	public class_2338 method_10069(int dx, int dy, int dz) {
		return new class_2338(x + dx, y + dy, z + dz);
	}

	public class_2338 method_10084() {
		return method_10069(0, 1, 0);
	}

	/**
	 * Every position in the box around center, nearest first by Manhattan distance.
	 */
	public static Iterable<class_2338> method_25996(class_2338 center, int rangeX, int rangeY, int rangeZ) {
		List<class_2338> positions = new ArrayList<>();
		for (int dx = -rangeX; dx <= rangeX; dx++) {
			for (int dy = -rangeY; dy <= rangeY; dy++) {
				for (int dz = -rangeZ; dz <= rangeZ; dz++) {
					// Each position is a new object; Minecraft's version hands out one mutable
					// position that it moves on each step, so callers there must copy it to keep
					// it.
					positions.add(center.method_10069(dx, dy, dz));
				}
			}
		}
		positions.sort(Comparator.comparingInt(pos -> Math.abs(pos.x - center.x) + Math.abs(pos.y - center.y) + Math.abs(pos.z - center.z)));
		return positions;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2338 pos && pos.x == x && pos.y == y && pos.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public String toString() {
		return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
	}
}
