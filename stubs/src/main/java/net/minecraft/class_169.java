// Stand-in for Minecraft's loot context parameter: a typed key.
package net.minecraft;

public record class_169<T>(String name) {
}
