// Stand-in for Minecraft's CommandRegistryAccess; passed through only.
package net.minecraft;

public interface class_7157 {
}
