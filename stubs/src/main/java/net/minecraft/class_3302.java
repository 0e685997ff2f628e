// Stand-in for Minecraft's ResourceReloader: runs when the server (re)loads its data packs.
package net.minecraft;

public interface class_3302 {
	void reload(class_3300 manager);
}
