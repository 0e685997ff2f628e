/*
 * Holds one villager type id and raw string overrides, and apply turns them into a new
 * VillageBehaviorProfile. For each field, apply reads the override under its snake_case key when
 * one is present and parses it, and otherwise keeps the value from base. A value that is missing
 * or cannot be parsed falls back quietly to base instead of throwing. Keys that no helper reads
 * are ignored.
 */
package com.talvito.villageridentitymod.profile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public record VillageBehaviorProfilePatch(
        class_2960 villagerType,
        Map<String, String> values
) {
    /**
     * Map.copyOf takes an unmodifiable snapshot, so later changes to the caller's map do not
     * affect this patch. It throws NullPointerException if the map is null or contains a null key
     * or value.
     */
    public VillageBehaviorProfilePatch {
        values = Map.copyOf(values);
    }

    /**
     * The villager type always comes from this patch and never from base.
     */
    public VillageBehaviorProfile apply(VillageBehaviorProfile base) {
        return new VillageBehaviorProfile(
                villagerType,
                string("display_name", base.displayName()),
                string("dialogue_voice", base.dialogueVoice()),
                floating("movement_weight", base.movementWeight()),
                floating("social_weight", base.socialWeight()),
                floating("shelter_weight", base.shelterWeight()),
                floating("outdoor_weight", base.outdoorWeight()),
                floating("alarm_sensitivity", base.alarmSensitivity()),
                floating("trust_gain_multiplier", base.trustGainMultiplier()),
                floating("village_trust_gain_multiplier", base.villageTrustGainMultiplier()),
                floating("family_bonding_weight", base.familyBondingWeight()),
                floating("child_social_weight", base.childSocialWeight()),
                floating("community_spread_weight", base.communitySpreadWeight()),
                floating("foraging_weight", base.foragingWeight()),
                floating("animal_observation_weight", base.animalObservationWeight()),
                floating("guardian_escort_weight", base.guardianEscortWeight()),
                floating("culture_routine_weight", base.cultureRoutineWeight()),
                floating("meeting_behavior_weight", base.meetingBehaviorWeight()),
                stringList("preferred_resource_tags", base.preferredResourceTags()),
                stringList("preferred_animal_tags", base.preferredAnimalTags()),
                bool("allow_adult_hunting", base.allowAdultHunting()),
                bool("allow_child_guardian_foraging", base.allowChildGuardianForaging()),
                integer("culture_behavior_cooldown_ticks", base.cultureBehaviorCooldownTicks()),
                integer("animal_observation_cooldown_ticks", base.animalObservationCooldownTicks()),
                integer("guardian_escort_cooldown_ticks", base.guardianEscortCooldownTicks()),
                identifier("adult_gift_table", base.adultGiftTable()),
                identifier("child_gift_table", base.childGiftTable())
        );
    }

    private String string(String key, String fallback) {
        String value = this.values.get(key);
        // A blank value counts as absent here, so an override of spaces keeps the base name. An
        // override of " Bob " becomes "Bob".
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private float floating(String key, float fallback) {
        String value = this.values.get(key);
        if (value == null) {
            return fallback;
        }

        try {
            // Float.parseFloat also accepts values such as "NaN", "Infinity", "1e3" and "2f", and
            // none of them are range-checked here.
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private int integer(String key, int fallback) {
        String value = this.values.get(key);
        if (value == null) {
            return fallback;
        }

        try {
            // Values such as "1.5" or "2147483648" fail to parse and keep the fallback.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private boolean bool(String key, boolean fallback) {
        String value = this.values.get(key);
        if (value == null) {
            return fallback;
        }

        // Only "true" and "false", in any letter case, are recognised. Values such as "yes" or "1"
        // keep the fallback.
        if ("true".equalsIgnoreCase(value.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(value.trim())) {
            return false;
        }
        return fallback;
    }

    private class_2960 identifier(String key, class_2960 fallback) {
        String value = this.values.get(key);
        if (value == null) {
            return fallback;
        }

        // When method_12829 returns null, the fallback identifier is used.
        class_2960 parsed = class_2960.method_12829(value.trim());
        return parsed == null ? fallback : parsed;
    }

    private List<String> stringList(String key, List<String> fallback) {
        String value = this.values.get(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }

        // For example, "a, ,b," becomes [a, b], while ",," yields an empty list and so keeps the
        // fallback. toList returns an unmodifiable list.
        List<String> parsed = Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(text -> !text.isEmpty())
                .toList();
        return parsed.isEmpty() ? fallback : parsed;
    }
}
