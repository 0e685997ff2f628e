// Stand-in for Minecraft's DataFixTypes; passed through only.
package net.minecraft;

public enum class_4284 {
	field_19212
}
