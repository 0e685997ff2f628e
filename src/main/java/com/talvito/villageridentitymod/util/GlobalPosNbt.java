/*
 * Converts a class_4208 position to and from a compound tag holding the dimension id as a string
 * and the block coordinates as three ints; read expects the keys that write produces.
 */
package com.talvito.villageridentitymod.util;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_4208;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class GlobalPosNbt {
    private static final String DIMENSION_KEY = "dimension";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String Z_KEY = "z";

    private GlobalPosNbt() {
    }

    public static class_2487 write(class_4208 pos) {
        class_2487 nbt = new class_2487();
        // The dimension id is stored with toString so read can parse it back through
        // class_2960.method_12829.
        nbt.method_10582(DIMENSION_KEY, pos.comp_2207().method_29177().toString());
        nbt.method_10569(X_KEY, pos.comp_2208().method_10263());
        nbt.method_10569(Y_KEY, pos.comp_2208().method_10264());
        nbt.method_10569(Z_KEY, pos.comp_2208().method_10260());
        return nbt;
    }

    /**
     * Returns null rather than a default when any of the four keys is missing or the dimension
     * string fails to parse, so callers must handle an absent position. A parsed id is rebuilt
     * into a registry key under class_7924.field_41223 before the position is made.
     */
    public static class_4208 read(class_2487 nbt) {
        if (!nbt.method_10545(DIMENSION_KEY) || !nbt.method_10545(X_KEY) || !nbt.method_10545(Y_KEY) || !nbt.method_10545(Z_KEY)) {
            return null;
        }

        class_2960 dimensionId = class_2960.method_12829(nbt.method_10558(DIMENSION_KEY));
        if (dimensionId == null) {
            return null;
        }

        class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223, dimensionId);
        class_2338 pos = new class_2338(nbt.method_10550(X_KEY), nbt.method_10550(Y_KEY), nbt.method_10550(Z_KEY));
        return class_4208.method_19443(dimension, pos);
    }
}
