/*
 * Stores villager dialogue lines by voice and answers lookups by voice plus either a group name or
 * a profession id. Built-in voices are created by createDefaults when the class loads.
 * setOverrides replaces the whole override map, whose entries can be built from JSON by
 * parseVoice, and voiceFor checks that map before the built-in voices. A lookup that finds no
 * lines tries the balanced voice next, then returns the caller's fallback string. The chosen
 * line's index comes from method_43048 on the villager's method_59922(), with the list size as the
 * bound.
 */
package com.talvito.villageridentitymod.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvito.villageridentitymod.VillagerIdentityMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1646;
import net.minecraft.class_2960;
import net.minecraft.class_3852;

public final class VillagerDialogueLibrary {
    /**
     * Key of the voice used when a voice or group is missing. It must match an id passed to put in
     * createDefaults, or DEFAULTS.get(BALANCED) would be null and voiceFor could return null.
     */
    private static final String BALANCED = "balanced";
    /**
     * Filled once during class initialization. Each stored VoiceLines holds Map.copyOf maps, so
     * entries do not change afterwards.
     */
    private static final Map<String, VoiceLines> DEFAULTS = createDefaults();
    /**
     * Replaced as a whole by setOverrides and never edited in place, so a reader sees either the
     * old map or the new one. It starts empty, so only the built-in voices answer until
     * setOverrides runs.
     */
    private static volatile Map<String, VoiceLines> overrides = Map.of();

    private VillagerDialogueLibrary() {
    }

    /**
     * Resolves the list through linesFor, which tries the voice and then balanced, and returns the
     * fallback when neither has lines. For example, an unknown voice "mesa" with group "rain"
     * resolves to the built-in balanced rain line.
     */
    public static String pick(class_1646 villager, String voiceId, String group, String fallback) {
        List<String> lines = linesFor(voiceId, group);
        if (lines.isEmpty()) {
            return fallback;
        }
        return lines.get(villager.method_59922().method_43048(lines.size()));
    }

    /**
     * Same fallback chain as pick, but keyed by the profession's comp_818() string. parseVoice
     * stores these keys lowercased, so they only match ids that are already lowercase.
     */
    public static String pickProfession(class_1646 villager, String voiceId, class_3852 profession, String fallback) {
        String professionId = profession.comp_818();
        List<String> lines = voiceFor(voiceId).professionLines().get(professionId);
        // Null covers any profession other than the six that put registers, so those professions
        // go straight to the balanced voice and then to the fallback.
        if (lines == null || lines.isEmpty()) {
            lines = voiceFor(BALANCED).professionLines().get(professionId);
        }
        if (lines == null || lines.isEmpty()) {
            return fallback;
        }
        return lines.get(villager.method_59922().method_43048(lines.size()));
    }

    /**
     * Builds a voice whose name is the "voice" string, or id's path when that is absent, starting
     * from that built-in voice or balanced. It then replaces each group and profession that the
     * JSON gives with a non-empty list. For example, {"voice":"desert","rain":["Dust settles."]}
     * keeps every desert line except rain, which becomes that single line.
     */
    public static VoiceLines parseVoice(class_2960 id, JsonObject json) {
        String voice = readString(json, "voice", id.method_12832());
        // Reads DEFAULTS, not voiceFor, so a JSON voice always builds on built-in lines and never
        // on another override.
        VoiceLines base = DEFAULTS.getOrDefault(voice, DEFAULTS.get(BALANCED));
        Map<String, List<String>> groups = new HashMap<>(base.groups());
        // These 21 keys are exactly the groups that put fills. Any other top-level key except
        // "voice" and "professions" is ignored.
        for (String group : List.of("ambient", "return", "hostile", "wary", "trusted", "cherished", "rain", "night", "danger", "gift_adult", "gift_child",
                "family_child", "family_guardian", "community_warm", "community_cold", "foraging", "animal_observation", "guardian_escort", "culture_routine",
                "return_from_foraging", "meeting_type_behavior")) {
            List<String> lines = readLines(json, group);
            // A missing key, an empty array or a non-array value leaves the base lines in place
            // instead of clearing the group.
            if (!lines.isEmpty()) {
                groups.put(group, lines);
            }
        }
        Map<String, List<String>> professions = new HashMap<>(base.professionLines());
        JsonElement professionElement = json.get("professions");
        // A "professions" value that is not an object is skipped without error, which keeps every
        // base profession list.
        if (professionElement != null && professionElement.isJsonObject()) {
            JsonObject professionJson = professionElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : professionJson.entrySet()) {
                List<String> lines = readLines(entry.getValue());
                if (!lines.isEmpty()) {
                    // Keys are lowercased with Locale.ROOT. When two keys differ only by case, the
                    // one that comes later in entrySet order replaces the earlier one.
                    professions.put(entry.getKey().toLowerCase(Locale.ROOT), lines);
                }
            }
        }
        // The stored voice is the resolved name, which can differ from id's path when the JSON
        // sets "voice".
        return new VoiceLines(voice, Map.copyOf(groups), Map.copyOf(professions));
    }

    /**
     * The map is copied, so later changes by the caller do not reach lookups. Map.copyOf throws
     * NullPointerException on a null key or value, and in that case the previous overrides stay in
     * place.
     */
    public static void setOverrides(Map<String, VoiceLines> newOverrides) {
        overrides = Map.copyOf(newOverrides);
        VillagerIdentityMod.LOGGER.info("Loaded {} villager dialogue voice override(s).", overrides.size());
    }

    public static int overrideCount() {
        return overrides.size();
    }

    /**
     * Returns an empty list when neither the voice nor balanced has the group, for example a group
     * name outside the 21 that put fills.
     */
    private static List<String> linesFor(String voiceId, String group) {
        VoiceLines voice = voiceFor(voiceId);
        List<String> lines = voice.groups().get(group);
        if (lines == null || lines.isEmpty()) {
            lines = voiceFor(BALANCED).groups().get(group);
        }
        return lines == null ? List.of() : lines;
    }

    /**
     * An override wins on an exact key match. Otherwise an unknown id falls to the built-in
     * balanced voice, not to an override named balanced. linesFor and pickProfession still consult
     * such an override through their second voiceFor(BALANCED) call.
     */
    private static VoiceLines voiceFor(String voiceId) {
        VoiceLines override = overrides.get(voiceId);
        if (override != null) {
            return override;
        }
        return DEFAULTS.getOrDefault(voiceId, DEFAULTS.get(BALANCED));
    }

    /**
     * Registers thirteen voices. Each call passes its own eleven lines in the order ambient,
     * return, hostile, wary, trusted, cherished, rain, night, danger, gift_adult, gift_child.
     */
    private static Map<String, VoiceLines> createDefaults() {
        Map<String, VoiceLines> voices = new HashMap<>();
        // Several balanced lines are the same strings that VillagerDialogueManager uses as
        // fallbacks, such as the ambient and night lines.
        put(voices, "balanced",
                "Another day, another bit of work.",
                "Back already? Welcome.",
                "Keep your distance.",
                "I remember what happened.",
                "Good to see a friendly face.",
                "It feels better when you're around.",
                "Rain again. The paths will be soft by morning.",
                "Best not wander too far tonight.",
                "Danger. Get clear.",
                "Here. I saved this for you.",
                "Here! You can have this.");
        put(voices, "plains",
                "Morning comes quick around here.",
                "Back already? Welcome.",
                "Keep your distance.",
                "I remember what happened.",
                "Good to see a friendly face.",
                "It feels better when you're around.",
                "Rain again. The paths will be soft by morning.",
                "Best not wander too far tonight.",
                "Danger. Get clear.",
                "Here. I saved this for you.",
                "I found this. It is for you.");
        put(voices, "desert",
                "Morning work, midday shade. That's how you last.",
                "You found the shade again.",
                "Keep your distance.",
                "I remember what happened.",
                "Walk in the shade when you can.",
                "You are welcome under this roof.",
                "Good rain, if the ground can keep it.",
                "Travel light after dark.",
                "To shelter. Move.",
                "Take this. Supplies matter.",
                "This is small, but it is good.");
        put(voices, "savanna",
                "Open air makes the work lighter.",
                "There you are. Roads treat you well?",
                "Not another step.",
                "I have not forgotten.",
                "The village feels brighter today.",
                "Stay a while. There's room in the sun.",
                "Storms pass fast out here.",
                "Keep near the lamps tonight.",
                "Heads up. Trouble.",
                "Here. Share it when you can.",
                "I saved this for you!");
        put(voices, "taiga",
                "Forest is quiet. That's usually good.",
                "You came back through the trees.",
                "Keep your hands where I can see them.",
                "Trust is not mended in a day.",
                "Good to see a friendly face.",
                "We know you. That matters here.",
                "Wet bark, soft tracks.",
                "Careful out there tonight.",
                "Something's wrong. Stay sharp.",
                "Take this. It may help on the path.",
                "I picked this up for you.");
        put(voices, "snowy",
                "Doors closed, fire warm. That's the trick.",
                "Come in if you get cold.",
                "Stay back.",
                "Cold memory lasts.",
                "There is room by the hearth.",
                "You are safe here. We know you.",
                "Weather like this gets into your bones.",
                "Best stay near the hearth tonight.",
                "Inside. Quickly.",
                "Here. Keep warm.",
                "For you! It is nice.");
        put(voices, "swamp",
                "Slow steps keep boots out of trouble.",
                "Back through the mud, then?",
                "Keep away.",
                "Water remembers ripples.",
                "Quiet day. Good enough.",
                "Sit a spell. No need to rush.",
                "Rain changes every path here.",
                "Mind the dark water tonight.",
                "Shelter. Now.",
                "Here. Found it dry.",
                "I found this by the path.");
        put(voices, "jungle",
                "Something new grows every day.",
                "You came back! Hear anything strange?",
                "Back off.",
                "I remember. So does everyone.",
                "The paths are lively today.",
                "Stay. There is always something to see.",
                "Rain makes everything sing.",
                "The leaves get loud at night.",
                "Move. Something is close.",
                "Here. Fresh enough.",
                "I found this! You can have it.");
        put(voices, "cherry",
                "Hard to stay indoors on a day like this.",
                "You came back. Good.",
                "Please keep your distance.",
                "I remember what happened.",
                "Stay a while. The air is lovely today.",
                "It feels peaceful when you're nearby.",
                "Rain on petals is not so bad.",
                "The blossoms look different at night.",
                "Danger. Get clear.",
                "Here. I saved this for you.",
                "This made me think of you.");
        put(voices, "birch",
                "Clean paths make quiet mornings.",
                "Welcome back. The day stayed gentle.",
                "Please step back.",
                "I need time after that.",
                "Good to see you again.",
                "It is calmer when you visit.",
                "Rain keeps the dust down.",
                "Best keep the doors shut tonight.",
                "Shelter, please.",
                "Here. It seemed useful.",
                "I kept this safe.");
        put(voices, "dark_forest",
                "Shadows move even when the wind does not.",
                "You returned. Few do.",
                "No closer.",
                "I do not forget harm.",
                "You have earned some trust.",
                "You are known here now.",
                "Rain hides footsteps.",
                "Stay where the lamps can see you.",
                "Something's wrong. Stay sharp.",
                "Take it. Do not waste it.",
                "I found this in the shade.");
        put(voices, "mangrove",
                "Mind the mud. It likes boots too much.",
                "Back over the roots, I see.",
                "Back up.",
                "Mud keeps every mark.",
                "Water's steady today.",
                "Stay close. The paths shift.",
                "Rain raises everything.",
                "Watch the waterline tonight.",
                "To shelter. Steady now.",
                "Here. Kept above the mud.",
                "I found this near the roots.");
        put(voices, "lush_cave",
                "Quiet carries far down here.",
                "You came back softly. Good.",
                "Keep away.",
                "Echoes remember.",
                "Lanterns are steady today.",
                "You can rest where it is quiet.",
                "Rain sounds distant from here.",
                "Keep near the light tonight.",
                "Inside. Quickly.",
                "Here. I found it in the moss.",
                "It glows a little. You can have it.");
        return voices;
    }

    /**
     * Arguments are positional, so swapping two of them moves lines into the wrong groups without
     * any error.
     */
    private static void put(
            Map<String, VoiceLines> voices,
            String id,
            String ambient,
            String returned,
            String hostile,
            String wary,
            String trusted,
            String cherished,
            String rain,
            String night,
            String danger,
            String giftAdult,
            String giftChild
    ) {
        // Each group gets a one-line list. The ten groups added after gift_child and the
        // profession lines below are identical for every voice.
        Map<String, List<String>> groups = new HashMap<>();
        groups.put("ambient", List.of(ambient));
        groups.put("return", List.of(returned));
        groups.put("hostile", List.of(hostile));
        groups.put("wary", List.of(wary));
        groups.put("trusted", List.of(trusted));
        groups.put("cherished", List.of(cherished));
        groups.put("rain", List.of(rain));
        groups.put("night", List.of(night));
        groups.put("danger", List.of(danger));
        groups.put("gift_adult", List.of(giftAdult));
        groups.put("gift_child", List.of(giftChild));
        groups.put("family_child", List.of("Stay close where we can see you."));
        groups.put("family_guardian", List.of("Little ones wander fast when the day is bright."));
        groups.put("community_warm", List.of("People speak well of you here."));
        groups.put("community_cold", List.of("People remember what happens in this village."));
        groups.put("foraging", List.of("There is always something useful along the path."));
        groups.put("animal_observation", List.of("Easy now. Just watch for a moment."));
        groups.put("guardian_escort", List.of("Stay close. We are only looking."));
        groups.put("culture_routine", List.of("A familiar path makes light work."));
        groups.put("return_from_foraging", List.of("The path was worth walking today."));
        groups.put("meeting_type_behavior", List.of("We gather where the village feels right."));
        // Only these six professions have entries. farmer and librarian have two lines each, and
        // armorer and weaponsmith share the same line.
        Map<String, List<String>> professions = new HashMap<>();
        professions.put("farmer", List.of("Crops are holding well today.", "The soil tells you more than people think."));
        professions.put("librarian", List.of("Quiet days are good for thinking.", "I set aside a quiet table, if you need one."));
        professions.put("cleric", List.of("Some days need patience more than answers."));
        professions.put("fisherman", List.of("Water's calm. That usually means something."));
        professions.put("armorer", List.of("Gates look clear for now."));
        professions.put("weaponsmith", List.of("Gates look clear for now."));
        // A repeated id would replace the earlier voice with the same id.
        voices.put(id, new VoiceLines(id, Map.copyOf(groups), Map.copyOf(professions)));
    }

    private static String readString(JsonObject json, String key, String fallback) {
        JsonElement value = json.get(key);
        // Objects, arrays and JSON null give the fallback. A number primitive is returned as its
        // text, so 5 becomes "5".
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    private static List<String> readLines(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A missing key and a non-array value both yield an empty list, which callers treat as
        // "keep the base lines".
        return value == null ? List.of() : readLines(value);
    }

    /**
     * Keeps primitive elements as trimmed text and drops blank ones and non-primitive ones. For
     * example, ["  Hi ", "", 3, {}] becomes ["Hi", "3"].
     */
    private static List<String> readLines(JsonElement value) {
        if (!value.isJsonArray()) {
            return List.of();
        }
        JsonArray array = value.getAsJsonArray();
        List<String> lines = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonPrimitive()) {
                String line = element.getAsString().trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        // Returns an unmodifiable copy, so the lists later stored in VoiceLines cannot be changed
        // through it.
        return List.copyOf(lines);
    }

    /**
     * groups is keyed by group name and professionLines by profession id. Both maps come from
     * Map.copyOf in this class.
     */
    public record VoiceLines(String voice, Map<String, List<String>> groups, Map<String, List<String>> professionLines) {
    }
}
