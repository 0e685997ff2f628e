// Stand-in for Minecraft's loot context type: the parameters a context of this type must have.
package net.minecraft;

import java.util.Set;

public record class_176(Set<class_169<?>> required) {
}
