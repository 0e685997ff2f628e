// Stand-in for Minecraft's NbtElement: a compound or a list (plain values are stored as Java
// values).
package net.minecraft;

public interface class_2520 {
	byte method_10711();
}
