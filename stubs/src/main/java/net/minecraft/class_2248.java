// Stand-in for Minecraft's Block: a registered block with its built-in tags and one default state.
package net.minecraft;

import java.util.Set;

public class class_2248 {
	private final Set<class_6862<class_2248>> tags;
	private final class_2680 defaultState = new class_2680(this);

	public class_2248(Set<class_6862<class_2248>> tags) {
		this.tags = Set.copyOf(tags);
	}

	public class_2680 method_9564() {
		return defaultState;
	}

	boolean isIn(class_6862<class_2248> tag) {
		return tags.contains(tag) || class_7923.field_41175.isIn(this, tag);
	}
}
