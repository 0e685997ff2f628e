// Stand-in for Minecraft's Profiler; passed through only.
package net.minecraft;

public interface class_3695 {
}
