// Stand-in for Minecraft's WalkTarget: where a mob walks, how fast, and how close counts as there.
package net.minecraft;

public class class_4142 {
	private final class_2338 pos;
	private final float speed;
	private final int completionRange;

	public class_4142(class_2338 pos, float speed, int completionRange) {
		this.pos = pos;
		this.speed = speed;
		this.completionRange = completionRange;
	}

	@Override
	public String toString() {
		return pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + " speed=" + speed + " range=" + completionRange;
	}
}
