/*
 * Loads villager dialogue JSON files from the villager_identity/dialogue resource directory on
 * each resource reload and hands the result to VillagerDialogueLibrary. method_18789 parses every
 * listed file into a map keyed by voice name, and method_18788 passes that prepared map to
 * VillagerDialogueLibrary.setOverrides.
 */
package com.talvito.villageridentitymod.dialogue;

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

public final class VillagerDialogueReloadListener
        extends class_4080<Map<String, VillagerDialogueLibrary.VoiceLines>>
        implements IdentifiableResourceReloadListener {
    private static final class_7654 FINDER = class_7654.method_45114("villager_identity/dialogue");

    @Override
    public class_2960 getFabricId() {
        return VillagerIdentityMod.id("villager_identity_dialogue");
    }

    @Override
    protected Map<String, VillagerDialogueLibrary.VoiceLines> method_18789(
            class_3300 manager, class_3695 profiler) {
        Map<String, VillagerDialogueLibrary.VoiceLines> voices = new HashMap<>();
        for (Map.Entry<class_2960, class_3298> entry
                : FINDER.method_45113(manager).entrySet()) {
            class_2960 resourceId = entry.getKey();
            // FINDER turns the full resource path back into the short dialogue id that is passed
            // to parseVoice and used in the warning.
            class_2960 dialogueId = FINDER.method_45115(resourceId);
            try (BufferedReader reader = entry.getValue().method_43039()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                VillagerDialogueLibrary.VoiceLines voice =
                        VillagerDialogueLibrary.parseVoice(dialogueId, json);
                // Keyed by the voice name inside the file, not by the file id, so when two files
                // declare the same voice only the one read last is kept.
                voices.put(voice.voice(), voice);
            } catch (RuntimeException | IOException exception) {
                VillagerIdentityMod.LOGGER.warn("Failed to load villager dialogue {}: {}",
                        dialogueId, exception.toString());
            }
        }
        return voices;
    }

    @Override
    protected void method_18788(Map<String, VillagerDialogueLibrary.VoiceLines> prepared,
            class_3300 manager,
            class_3695 profiler) {
        VillagerDialogueLibrary.setOverrides(prepared);
    }
}
