/*
 * Resolves a villager type to its behaviour profile. It checks overrides loaded from data files
 * first, then twelve built-in profiles plus a balanced fallback, then a guess from keywords in the
 * id's path. The built-in map is created once at class load. The override map is swapped as a
 * whole by setOverrides, so lookups see either the old set or the new one. parseProfile builds a
 * profile from JSON on top of the built-in or guessed profile for the same type, and the record
 * constructor clamps the result.
 */
package com.talvito.villageridentitymod.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvito.villageridentitymod.VillagerIdentityMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3854;
import net.minecraft.class_7923;

public final class VillageBehaviorProfiles {
    public static final class_2960 DEFAULT_ADULT_GIFT_TABLE = VillagerIdentityMod.id("gameplay/gifts/balanced_adult");
    public static final class_2960 DEFAULT_CHILD_GIFT_TABLE = VillagerIdentityMod.id("gameplay/gifts/balanced_child");
    public static final class_2960 BALANCED_ID = VillagerIdentityMod.id("balanced");
    /**
     * Fallback for unknown types and for ids with no registry entry. It must stay declared above
     * DEFAULTS, because static fields initialise in textual order and createDefaults stores this
     * instance.
     */
    private static final VillageBehaviorProfile BALANCED = new VillageBehaviorProfile(
            BALANCED_ID, "Balanced", "balanced", 1f, 1f, 1f, 1f, 1f,
            1f, 1f, 1f, 1f, 1f, 0.35f, 0.0f, 0.25f, 0.5f, 1.0f,
            List.of("minecraft:wheat", "minecraft:grass", "minecraft:hay_block"), List.of(),
            false, true,
            2_400, 3_600, 4_800, DEFAULT_ADULT_GIFT_TABLE, DEFAULT_CHILD_GIFT_TABLE
    );
    /**
     * Built once and only read afterwards: this class uses just get, getOrDefault and size on it.
     */
    private static final Map<class_2960, VillageBehaviorProfile> DEFAULTS = createDefaults();
    /**
     * volatile, and always replaced by an unmodifiable copy rather than changed in place, so a
     * reload publishes the complete new set to readers on other threads.
     */
    private static volatile Map<class_2960, VillageBehaviorProfile> overrides = Map.of();

    private VillageBehaviorProfiles() {}

    /**
     * If the registry gives no id, the balanced profile is returned under BALANCED_ID rather than
     * renamed.
     */
    public static VillageBehaviorProfile fromVillagerType(class_3854 type) {
        class_2960 id = class_7923.field_41194.method_10221(type);
        if (id == null) {
            return BALANCED;
        }
        return fromVillagerTypeId(id);
    }

    /**
     * Example: "mymod:snowy_peaks" is in neither map, so profileFromPath matches "snow" and
     * returns the minecraft:snow settings with the id mymod:snowy_peaks.
     */
    public static VillageBehaviorProfile fromVillagerTypeId(class_2960 id) {
        VillageBehaviorProfile override = overrides.get(id);
        if (override != null) {
            return override;
        }
        VillageBehaviorProfile profile = DEFAULTS.get(id);
        if (profile != null) {
            return profile;
        }
        return profileFromPath(id);
    }

    public static class_2960 idOf(class_3854 type) {
        class_2960 id = class_7923.field_41194.method_10221(type);
        return id == null ? BALANCED_ID : id;
    }

    /**
     * Map.copyOf rejects null keys or values by throwing NullPointerException. On success, earlier
     * overrides are discarded entirely.
     */
    public static void setOverrides(Map<class_2960, VillageBehaviorProfile> newOverrides) {
        overrides = Map.copyOf(newOverrides);
        VillagerIdentityMod.LOGGER.info("Loaded {} villager identity profile override(s).", overrides.size());
    }

    public static int overrideCount() {
        return overrides.size();
    }

    public static int defaultCount() {
        return DEFAULTS.size();
    }

    /**
     * Keys that are missing or cannot be read keep the base value. The base is the built-in or
     * path-guessed profile, not an earlier override. Example:
     * {"villager_type":"minecraft:desert","social_weight":9} keeps all desert values except
     * social_weight, which the constructor lowers to 4.0.
     */
    public static VillageBehaviorProfile parseProfile(class_2960 fallbackId, JsonObject json) {
        class_2960 villagerType = readIdentifier(json, "villager_type", fallbackId);
        // getOrDefault evaluates profileFromPath even when a built-in entry exists; the result is
        // simply unused then.
        VillageBehaviorProfile base = DEFAULTS.getOrDefault(villagerType, profileFromPath(villagerType));
        return new VillageBehaviorProfile(
                villagerType,
                readString(json, "display_name", base.displayName()),
                readString(json, "dialogue_voice", base.dialogueVoice()),
                readFloat(json, "movement_weight", base.movementWeight()),
                readFloat(json, "social_weight", base.socialWeight()),
                readFloat(json, "shelter_weight", base.shelterWeight()),
                readFloat(json, "outdoor_weight", base.outdoorWeight()),
                readFloat(json, "alarm_sensitivity", base.alarmSensitivity()),
                readFloat(json, "trust_gain_multiplier", base.trustGainMultiplier()),
                readFloat(json, "village_trust_gain_multiplier", base.villageTrustGainMultiplier()),
                readFloat(json, "family_bonding_weight", base.familyBondingWeight()),
                readFloat(json, "child_social_weight", base.childSocialWeight()),
                readFloat(json, "community_spread_weight", base.communitySpreadWeight()),
                readFloat(json, "foraging_weight", base.foragingWeight()),
                readFloat(json, "animal_observation_weight", base.animalObservationWeight()),
                readFloat(json, "guardian_escort_weight", base.guardianEscortWeight()),
                readFloat(json, "culture_routine_weight", base.cultureRoutineWeight()),
                readFloat(json, "meeting_behavior_weight", base.meetingBehaviorWeight()),
                readStringList(json, "preferred_resource_tags", base.preferredResourceTags()),
                readStringList(json, "preferred_animal_tags", base.preferredAnimalTags()),
                readBoolean(json, "allow_adult_hunting", base.allowAdultHunting()),
                readBoolean(json, "allow_child_guardian_foraging", base.allowChildGuardianForaging()),
                readInt(json, "culture_behavior_cooldown_ticks", base.cultureBehaviorCooldownTicks()),
                readInt(json, "animal_observation_cooldown_ticks", base.animalObservationCooldownTicks()),
                readInt(json, "guardian_escort_cooldown_ticks", base.guardianEscortCooldownTicks()),
                readIdentifier(json, "adult_gift_table", base.adultGiftTable()),
                readIdentifier(json, "child_gift_table", base.childGiftTable())
        );
    }

    /**
     * Matches case-insensitive substrings of the path only, ignoring the namespace, and the first
     * match wins. "snowy_taiga" therefore gets the snow profile, because snow is tested before
     * taiga. Any path containing "dark" gets the dark_forest settings. The matched settings are
     * reissued under the original id.
     */
    private static VillageBehaviorProfile profileFromPath(class_2960 id) {
        String path = id.method_12832().toLowerCase(Locale.ROOT);
        if (path.contains("cherry")) return DEFAULTS.get(class_2960.method_60655("villagertypesmod", "cherry")).withVillagerType(id);
        if (path.contains("birch")) return DEFAULTS.get(class_2960.method_60655("villagertypesmod", "birch")).withVillagerType(id);
        if (path.contains("dark_forest") || path.contains("dark")) return DEFAULTS.get(class_2960.method_60655("villagertypesmod", "dark_forest")).withVillagerType(id);
        if (path.contains("lush")) return DEFAULTS.get(class_2960.method_60655("villagertypesmod", "lush_cave")).withVillagerType(id);
        if (path.contains("mangrove")) return DEFAULTS.get(class_2960.method_60655("villagertypesmod", "mangrove")).withVillagerType(id);
        if (path.contains("snow")) return DEFAULTS.get(class_2960.method_60655("minecraft", "snow")).withVillagerType(id);
        if (path.contains("desert")) return DEFAULTS.get(class_2960.method_60655("minecraft", "desert")).withVillagerType(id);
        if (path.contains("savanna")) return DEFAULTS.get(class_2960.method_60655("minecraft", "savanna")).withVillagerType(id);
        if (path.contains("taiga")) return DEFAULTS.get(class_2960.method_60655("minecraft", "taiga")).withVillagerType(id);
        if (path.contains("swamp")) return DEFAULTS.get(class_2960.method_60655("minecraft", "swamp")).withVillagerType(id);
        if (path.contains("jungle")) return DEFAULTS.get(class_2960.method_60655("minecraft", "jungle")).withVillagerType(id);
        if (path.contains("plains")) return DEFAULTS.get(class_2960.method_60655("minecraft", "plains")).withVillagerType(id);
        // No keyword matched: the balanced settings carry the asked-for id.
        return BALANCED.withVillagerType(id);
    }

    /**
     * Twelve biome profiles plus BALANCED under distinct keys, so defaultCount returns 13.
     */
    private static Map<class_2960, VillageBehaviorProfile> createDefaults() {
        Map<class_2960, VillageBehaviorProfile> profiles = new HashMap<>();
        // Float order after the voice: movement, social, shelter, outdoor, alarm, trust, foraging,
        // animal observation, guardian escort, culture routine, meeting behaviour.
        put(profiles, "minecraft:plains", "Plains", "plains", 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.35f, 0.0f, 0.25f, 0.5f, 1.0f,
                List.of("minecraft:wheat", "minecraft:grass", "minecraft:hay_block"), List.of());
        put(profiles, "minecraft:desert", "Desert", "desert", 0.95f, 0.90f, 1.20f, 0.75f, 1.00f, 1.00f, 0.45f, 0.0f, 0.20f, 0.55f, 0.8f,
                List.of("minecraft:cactus", "minecraft:dead_bush", "minecraft:terracotta"), List.of());
        put(profiles, "minecraft:savanna", "Savanna", "savanna", 1.15f, 1.25f, 0.85f, 1.35f, 1.05f, 1.10f, 0.80f, 0.0f, 0.55f, 0.85f, 1.35f,
                List.of("minecraft:acacia_leaves", "minecraft:grass", "minecraft:tall_grass"), List.of());
        put(profiles, "minecraft:taiga", "Taiga", "taiga", 1.00f, 0.80f, 1.05f, 0.90f, 1.20f, 0.90f, 0.45f, 0.0f, 0.25f, 0.55f, 0.75f,
                List.of("minecraft:sweet_berry_bush", "minecraft:spruce_leaves"), List.of());
        put(profiles, "minecraft:snow", "Snowy", "snowy", 0.90f, 0.75f, 1.45f, 0.65f, 1.10f, 0.90f, 0.15f, 0.0f, 0.20f, 0.35f, 0.65f,
                List.of("minecraft:campfire", "minecraft:hay_block"), List.of());
        put(profiles, "minecraft:swamp", "Swamp", "swamp", 0.80f, 0.75f, 1.10f, 0.85f, 1.00f, 0.90f, 0.90f, 0.65f, 0.60f, 0.80f, 0.75f,
                List.of("minecraft:brown_mushroom", "minecraft:red_mushroom", "minecraft:clay", "minecraft:mud"), List.of("minecraft:frog", "minecraft:chicken", "minecraft:pig"));
        put(profiles, "minecraft:jungle", "Jungle", "jungle", 1.20f, 1.30f, 0.80f, 1.30f, 1.05f, 1.15f, 1.35f, 1.00f, 0.90f, 1.25f, 1.20f,
                List.of("minecraft:cocoa", "minecraft:melon", "minecraft:bamboo", "minecraft:vine"), List.of("minecraft:parrot", "minecraft:ocelot", "minecraft:chicken"));
        put(profiles, "villagertypesmod:cherry", "Cherry", "cherry", 0.95f, 1.35f, 0.75f, 1.35f, 0.85f, 1.10f, 0.85f, 0.0f, 0.65f, 1.00f, 1.40f,
                List.of("minecraft:pink_petals", "minecraft:cherry_leaves", "minecraft:dandelion", "minecraft:poppy"), List.of());
        put(profiles, "villagertypesmod:birch", "Birch", "birch", 1.00f, 0.95f, 1.00f, 1.00f, 1.00f, 1.00f, 0.40f, 0.0f, 0.45f, 0.65f, 0.95f,
                List.of("minecraft:birch_leaves", "minecraft:dandelion", "minecraft:azure_bluet"), List.of());
        put(profiles, "villagertypesmod:dark_forest", "Dark Forest", "dark_forest", 0.90f, 0.65f, 1.25f, 0.70f, 1.35f, 0.75f, 0.35f, 0.0f, 0.15f, 0.40f, 0.50f,
                List.of("minecraft:brown_mushroom", "minecraft:red_mushroom", "minecraft:dark_oak_leaves"), List.of());
        put(profiles, "villagertypesmod:mangrove", "Mangrove", "mangrove", 0.80f, 0.95f, 1.10f, 0.85f, 1.00f, 1.00f, 0.75f, 0.0f, 0.45f, 0.75f, 0.80f,
                List.of("minecraft:mud", "minecraft:clay", "minecraft:mangrove_roots"), List.of());
        put(profiles, "villagertypesmod:lush_cave", "Lush Cave", "lush_cave", 0.75f, 0.70f, 1.50f, 0.30f, 0.80f, 0.85f, 1.15f, 0.80f, 0.85f, 1.00f, 0.70f,
                List.of("minecraft:cave_vines", "minecraft:cave_vines_plant", "minecraft:moss_block", "minecraft:clay"), List.of("minecraft:axolotl"));
        profiles.put(BALANCED_ID, BALANCED);
        return profiles;
    }

    /**
     * Expands eleven floats into the record's fifteen weights. trust fills both trust multipliers,
     * and social also fills family bonding, child social and community spread. Every built-in
     * profile forbids adult hunting, allows child guardian foraging and uses cooldowns of 2400,
     * 3600 and 4800 ticks.
     */
    private static void put(
            Map<class_2960, VillageBehaviorProfile> profiles,
            String id,
            String name,
            String voice,
            float movement,
            float social,
            float shelter,
            float outdoor,
            float alarm,
            float trust,
            float foraging,
            float animalObservation,
            float guardianEscort,
            float cultureRoutine,
            float meetingBehavior,
            List<String> resources,
            List<String> animals
    ) {
        class_2960 identifier = class_2960.method_60654(id);
        profiles.put(identifier, new VillageBehaviorProfile(
                identifier, name, voice, movement, social, shelter, outdoor, alarm, trust, trust,
                social, social, social, foraging, animalObservation, guardianEscort, cultureRoutine, meetingBehavior,
                resources, animals, false, true, 2_400, 3_600, 4_800,
                giftTable(voice, false), giftTable(voice, true)
        ));
    }

    /**
     * Example: voice "dark_forest" with child=true gives the path gameplay/gifts/dark_forest_child
     * in the mod's namespace.
     */
    private static class_2960 giftTable(String voice, boolean child) {
        return VillagerIdentityMod.id("gameplay/gifts/" + voice + (child ? "_child" : "_adult"));
    }

    /**
     * An absent key, an explicit JSON null, an object or an array all return the fallback.
     */
    private static String readString(JsonObject json, String key, String fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * A non-numeric string makes getAsFloat throw, so the fallback is used. Out-of-range numbers
     * pass through here and are clamped by the record.
     */
    private static float readFloat(JsonObject json, String key, float fallback) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonPrimitive()) {
            try { return element.getAsFloat(); } catch (RuntimeException ignored) { return fallback; }
        }
        return fallback;
    }

    /**
     * A parse failure falls back. The range check is left to the record's cooldown clamp.
     */
    private static int readInt(JsonObject json, String key, int fallback) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonPrimitive()) {
            try { return element.getAsInt(); } catch (RuntimeException ignored) { return fallback; }
        }
        return fallback;
    }

    /**
     * A string primitive is read by its text, so only "true" in any letter case yields true; "yes"
     * yields false rather than the fallback.
     */
    private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonPrimitive()) {
            try { return element.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; }
        }
        return fallback;
    }

    /**
     * Entries are trimmed, and blank or non-primitive entries are dropped. If nothing remains, the
     * fallback list is kept, so an empty array cannot clear a built-in list. Entries are not
     * checked to be valid ids.
     */
    private static List<String> readStringList(JsonObject json, String key, List<String> fallback) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonArray()) {
            List<String> values = new ArrayList<>();
            for (JsonElement value : element.getAsJsonArray()) {
                if (value.isJsonPrimitive()) {
                    String text = value.getAsString().trim();
                    if (!text.isEmpty()) {
                        values.add(text);
                    }
                }
            }
            return values.isEmpty() ? fallback : List.copyOf(values);
        }
        return fallback;
    }

    /**
     * When parsing the string returns null, the fallback is used instead of failing the whole
     * profile.
     */
    private static class_2960 readIdentifier(JsonObject json, String key, class_2960 fallback) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonPrimitive()) {
            class_2960 id = class_2960.method_12829(element.getAsString());
            return id == null ? fallback : id;
        }
        return fallback;
    }
}
