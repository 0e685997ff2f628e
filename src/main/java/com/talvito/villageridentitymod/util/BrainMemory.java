/*
 * Static helpers around a class_4095 brain that each check method_18896 for the memory type before
 * reading, setting or clearing it. When that check fails, the caller gets an empty Optional,
 * false, or no call at all instead of reaching the brain's own method.
 */
package com.talvito.villageridentitymod.util;

import java.util.Optional;

import net.minecraft.class_1309;
import net.minecraft.class_4095;
import net.minecraft.class_4140;

public final class BrainMemory {
    private BrainMemory() {
    }

    public static <E extends class_1309, U> Optional<U> optional(class_4095<E> brain, class_4140<U> type) {
        if (!brain.method_18896(type)) {
            return Optional.empty();
        }

        // A null Optional from method_46873 is turned into empty, so optional never returns null.
        Optional<U> memory = brain.method_46873(type);
        return memory == null ? Optional.empty() : memory;
    }

    /**
     * Returns whether the value was handed to the brain; the expiry overload below passes it to
     * method_24525 instead.
     */
    public static <E extends class_1309, U> boolean remember(class_4095<E> brain, class_4140<U> type, U value) {
        if (!brain.method_18896(type)) {
            return false;
        }

        brain.method_18878(type, value);
        return true;
    }

    public static <E extends class_1309, U> boolean remember(class_4095<E> brain, class_4140<U> type, U value, long expiry) {
        if (!brain.method_18896(type)) {
            return false;
        }

        brain.method_24525(type, value, expiry);
        return true;
    }

    public static <E extends class_1309, U> void forget(class_4095<E> brain, class_4140<U> type) {
        if (brain.method_18896(type)) {
            brain.method_18875(type);
        }
    }
}
