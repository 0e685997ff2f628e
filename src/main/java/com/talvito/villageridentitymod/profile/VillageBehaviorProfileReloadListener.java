/*
 * Loads profile overrides from JSON resources found by FINDER under villager_identity/profiles and
 * installs them in VillageBehaviorProfiles. method_18789 parses each resource into a map keyed by
 * villager type. method_18788 passes that map to setOverrides, which replaces the whole override
 * set. getFabricId supplies the id under which Fabric registers this listener.
 */
package com.talvito.villageridentitymod.profile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvito.villageridentitymod.VillagerIdentityMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4080;
import net.minecraft.class_7654;

public final class VillageBehaviorProfileReloadListener extends class_4080<Map<class_2960, VillageBehaviorProfile>>
        implements IdentifiableResourceReloadListener {
    /**
     * Both lists the resources and turns each resource location back into the profile id that
     * parseProfile uses as its fallback villager type.
     */
    private static final class_7654 FINDER = class_7654.method_45114("villager_identity/profiles");

    @Override
    public class_2960 getFabricId() {
        return VillagerIdentityMod.id("villager_identity_profiles");
    }

    /**
     * A file that fails to read, is not a JSON object or throws while parsing is logged and
     * skipped, and the other files still load.
     */
    @Override
    protected Map<class_2960, VillageBehaviorProfile> method_18789(class_3300 manager, class_3695 profiler) {
        Map<class_2960, VillageBehaviorProfile> profiles = new HashMap<>();
        for (Map.Entry<class_2960, class_3298> entry : FINDER.method_45113(manager).entrySet()) {
            class_2960 resourceId = entry.getKey();
            class_2960 profileId = FINDER.method_45115(resourceId);
            try (BufferedReader reader = entry.getValue().method_43039()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                VillageBehaviorProfile profile = VillageBehaviorProfiles.parseProfile(profileId, json);
                // The key comes from the parsed villager_type, so the file name only matters when
                // that key is absent. If two files name the same type, the one put last replaces
                // the earlier one.
                profiles.put(profile.villagerType(), profile);
            } catch (RuntimeException | IOException exception) {
                VillagerIdentityMod.LOGGER.warn("Failed to load villager identity profile {}: {}", profileId, exception.toString());
            }
        }
        return profiles;
    }

    /**
     * An empty prepared map clears every earlier override, because setOverrides replaces rather
     * than merges.
     */
    @Override
    protected void method_18788(Map<class_2960, VillageBehaviorProfile> prepared, class_3300 manager, class_3695 profiler) {
        VillageBehaviorProfiles.setOverrides(prepared);
    }
}
