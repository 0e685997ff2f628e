/*
 * Holds one villager type's behaviour settings: display and voice names, fifteen float weights,
 * two tag lists, two flags, three cooldowns in ticks and two gift-table ids. The compact
 * constructor normalises every numeric field and copies both lists, so any instance, however
 * built, is already within range. withVillagerType reuses one set of settings under another type
 * id.
 */
package com.talvito.villageridentitymod.profile;

import java.util.List;

import net.minecraft.class_2960;

public record VillageBehaviorProfile(
        class_2960 villagerType,
        String displayName,
        String dialogueVoice,
        float movementWeight,
        float socialWeight,
        float shelterWeight,
        float outdoorWeight,
        float alarmSensitivity,
        float trustGainMultiplier,
        float villageTrustGainMultiplier,
        float familyBondingWeight,
        float childSocialWeight,
        float communitySpreadWeight,
        float foragingWeight,
        float animalObservationWeight,
        float guardianEscortWeight,
        float cultureRoutineWeight,
        float meetingBehaviorWeight,
        List<String> preferredResourceTags,
        List<String> preferredAnimalTags,
        boolean allowAdultHunting,
        boolean allowChildGuardianForaging,
        int cultureBehaviorCooldownTicks,
        int animalObservationCooldownTicks,
        int guardianEscortCooldownTicks,
        class_2960 adultGiftTable,
        class_2960 childGiftTable
) {
    /**
     * Runs for every construction, including withVillagerType and JSON parsing, so callers never
     * need to range-check values themselves.
     */
    public VillageBehaviorProfile {
        movementWeight = clampPositive(movementWeight);
        socialWeight = clampPositive(socialWeight);
        shelterWeight = clampPositive(shelterWeight);
        outdoorWeight = clampPositive(outdoorWeight);
        alarmSensitivity = clampPositive(alarmSensitivity);
        trustGainMultiplier = clampPositive(trustGainMultiplier);
        villageTrustGainMultiplier = clampPositive(villageTrustGainMultiplier);
        familyBondingWeight = clampPositive(familyBondingWeight);
        childSocialWeight = clampPositive(childSocialWeight);
        communitySpreadWeight = clampPositive(communitySpreadWeight);
        // These five weights may be 0, which the ten above may not; a zero weight reads as the
        // behaviour being switched off.
        foragingWeight = clampNonNegative(foragingWeight);
        animalObservationWeight = clampNonNegative(animalObservationWeight);
        guardianEscortWeight = clampNonNegative(guardianEscortWeight);
        cultureRoutineWeight = clampNonNegative(cultureRoutineWeight);
        meetingBehaviorWeight = clampNonNegative(meetingBehaviorWeight);
        // List.copyOf gives an unmodifiable list and throws NullPointerException on a null list or
        // a null element.
        preferredResourceTags = List.copyOf(preferredResourceTags);
        preferredAnimalTags = List.copyOf(preferredAnimalTags);
        // All three cooldowns share one range, so a JSON value of 50 becomes 200 and one of
        // 1,000,000 becomes 240000.
        cultureBehaviorCooldownTicks = clampCooldown(cultureBehaviorCooldownTicks);
        animalObservationCooldownTicks = clampCooldown(animalObservationCooldownTicks);
        guardianEscortCooldownTicks = clampCooldown(guardianEscortCooldownTicks);
    }

    /**
     * Passes the already clamped values straight back through the constructor; clamping them a
     * second time leaves them unchanged.
     */
    public VillageBehaviorProfile withVillagerType(class_2960 id) {
        return new VillageBehaviorProfile(
                id, displayName, dialogueVoice, movementWeight, socialWeight, shelterWeight,
                outdoorWeight, alarmSensitivity, trustGainMultiplier, villageTrustGainMultiplier, familyBondingWeight,
                childSocialWeight, communitySpreadWeight, foragingWeight, animalObservationWeight, guardianEscortWeight,
                cultureRoutineWeight, meetingBehaviorWeight, preferredResourceTags, preferredAnimalTags,
                allowAdultHunting, allowChildGuardianForaging, cultureBehaviorCooldownTicks,
                animalObservationCooldownTicks, guardianEscortCooldownTicks, adultGiftTable, childGiftTable
        );
    }

    /**
     * NaN or infinite input falls back to the neutral 1.0. Anything else is held to [0.05, 4]: 9.0
     * becomes 4.0, and 0 or -2 become 0.05.
     */
    private static float clampPositive(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 1.0F;
        }
        return Math.max(0.05F, Math.min(4.0F, value));
    }

    /**
     * NaN or infinite input becomes 0. Anything else is held to [0, 4], so -1 becomes 0 and 6
     * becomes 4.
     */
    private static float clampNonNegative(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(4.0F, value));
    }

    private static int clampCooldown(int value) {
        return Math.max(200, Math.min(240000, value));
    }
}
