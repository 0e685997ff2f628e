/*
 * Decides when a villager near a player speaks, picks the line and sends it to that player
 * prefixed with the villager's label. trySpeak and tryDangerLine are called per villager with the
 * current tick. They share per-player state in PLAYER_STATES with a per-villager last-dialogue
 * tick kept in IdentityVillagerData. A line is sent only once the player's area interval and the
 * villager's personal cooldown have passed, and for trySpeak also a reentry delay and a check that
 * the same villager did not speak last. chooseLine ranks trust tier first, then the rain and night
 * checks, then culture, family and village trust, and ends with everyday lines. All text comes
 * from VillagerDialogueLibrary.
 */
package com.talvito.villageridentitymod.dialogue;

import com.talvito.villageridentitymod.behavior.CultureBehaviorManager;
import com.talvito.villageridentitymod.behavior.VillageTrustManager;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfile;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfiles;
import com.talvito.villageridentitymod.state.FamilyState;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.tracking.TrustTier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3852;
import net.minecraft.class_7923;

public final class VillagerDialogueManager {
    /**
     * Compared against method_5858, so 64 means a radius of 8.
     */
    private static final double DIALOGUE_RADIUS_SQUARED = 64.0D;
    /**
     * Bounds for the wait between area lines for one player: 360 to 700 ticks, about 18 to 35
     * seconds at 20 ticks per second.
     */
    private static final long MIN_AREA_INTERVAL_TICKS = 360L;
    private static final long MAX_AREA_INTERVAL_TICKS = 700L;
    /**
     * Per villager: 1800 ticks, or 90 seconds, between its own lines.
     */
    private static final long PERSONAL_COOLDOWN_TICKS = 1800L;
    /**
     * A player absent for more than 240 ticks (12 seconds) counts as returning.
     */
    private static final long AWAY_RESET_TICKS = 240L;
    private static final long REENTRY_DELAY_TICKS = 80L;
    /**
     * Keyed by player UUID and shared by every villager.
     */
    private static final Map<UUID, PlayerDialogueState> PLAYER_STATES = new HashMap<>();

    private VillagerDialogueManager() {
    }

    /**
     * Only the first player in the nearby list is considered, so other nearby players get nothing
     * from this call. For example, last seen at tick 1000 and now at 1300 is a 300-tick gap, which
     * is more than 240, so the player counts as returned and is held until tick 1380.
     */
    public static void trySpeak(class_3218 world, class_1646 villager, IdentityVillagerData data, long currentTick) {
        List<class_3222> nearbyPlayers = world.method_18766(player -> player.method_5858(villager) <= DIALOGUE_RADIUS_SQUARED);
        if (nearbyPlayers.isEmpty()) {
            return;
        }

        class_3222 player = nearbyPlayers.get(0);
        PlayerDialogueState state = PLAYER_STATES.computeIfAbsent(player.method_5667(), ignored -> new PlayerDialogueState());
        // lastNearbyTick of 0 marks a player never seen, so a first sighting never counts as a
        // return. Any villager calling with the player in range refreshes the tick.
        boolean returned = state.lastNearbyTick > 0L && currentTick - state.lastNearbyTick > AWAY_RESET_TICKS;
        state.lastNearbyTick = currentTick;

        if (returned) {
            state.reentryDelayUntil = currentTick + REENTRY_DELAY_TICKS;
            // Clearing lastSpeaker lets the villager who last spoke before the absence give the
            // greeting.
            state.lastSpeaker = null;
            // Kept until a line is sent, since the reentry delay stops this call before it speaks.
            state.returnPending = true;
        }

        // The player-level waits are checked before any villager-level check, and no villager data
        // changes when they block.
        if (currentTick < state.reentryDelayUntil || currentTick < state.nextLineTick) {
            return;
        }

        // Stops one villager from giving two area lines in a row to this player. tryDangerLine
        // also sets lastSpeaker, so this check applies after danger lines too.
        if (state.lastSpeaker != null && state.lastSpeaker.equals(villager.method_5667())) {
            return;
        }

        // For example, last line at 5000 and now 6000 is 1000 ticks, which is less than 1800, so
        // this villager stays silent until 6800.
        if (currentTick - data.villageridentity$getLastDialogueTick() < PERSONAL_COOLDOWN_TICKS) {
            return;
        }

        int trust = data.villageridentity$getTrust(player.method_5667());
        TrustTier tier = TrustTier.fromTrust(trust);
        VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
        // chooseLine only greets on return at FAMILIAR or a later tier. The pending flag is
        // cleared below either way, so a return while HOSTILE or WARY gets no delayed greeting.
        DialogueLine line = chooseLine(world, villager, player, profile, tier, state.returnPending);
        sendLine(player, villager, line);
        state.returnPending = false;
        data.villageridentity$setLastDialogueTick(currentTick);
        state.lastSpeaker = villager.method_5667();
        // Each villager draws the next interval from its own method_59922() source, but the wait
        // applies to every villager near this player.
        state.nextLineTick = currentTick + nextAreaInterval(villager);
    }

    /**
     * Skips the reentry delay and the same-speaker check and leaves lastNearbyTick and
     * returnPending alone, so it can speak during a reentry delay. It still respects the area wait
     * and the personal cooldown.
     */
    public static void tryDangerLine(class_3218 world, class_1646 villager, IdentityVillagerData data, long currentTick) {
        List<class_3222> nearbyPlayers = world.method_18766(player -> player.method_5858(villager) <= DIALOGUE_RADIUS_SQUARED);
        if (nearbyPlayers.isEmpty()) {
            return;
        }

        class_3222 player = nearbyPlayers.get(0);
        PlayerDialogueState state = PLAYER_STATES.computeIfAbsent(player.method_5667(), ignored -> new PlayerDialogueState());
        if (currentTick < state.nextLineTick || currentTick - data.villageridentity$getLastDialogueTick() < PERSONAL_COOLDOWN_TICKS) {
            return;
        }

        VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
        sendLine(player, villager, new DialogueLine(dangerLine(villager, profile), true));
        data.villageridentity$setLastDialogueTick(currentTick);
        state.lastSpeaker = villager.method_5667();
        state.nextLineTick = currentTick + nextAreaInterval(villager);
    }

    /**
     * Remaining waits are clamped at 0. For example, a last line at 1000 with the current tick at
     * 2000 shows personalReadyIn=800t. A player without state shows areaReadyIn=0t and
     * lastSpeaker=none.
     */
    public static String debugState(class_3222 player, class_1646 villager, IdentityVillagerData data, long currentTick) {
        PlayerDialogueState state = PLAYER_STATES.get(player.method_5667());
        long nextAreaIn = state == null ? 0L : Math.max(0L, state.nextLineTick - currentTick);
        long personalIn = Math.max(0L, PERSONAL_COOLDOWN_TICKS - (currentTick - data.villageridentity$getLastDialogueTick()));
        boolean nearby = player.method_5858(villager) <= DIALOGUE_RADIUS_SQUARED;
        return "dialogue nearby=" + nearby
                + ", areaReadyIn=" + nextAreaIn + "t"
                + ", personalReadyIn=" + personalIn + "t"
                + ", lastSpeaker=" + (state == null || state.lastSpeaker == null ? "none" : state.lastSpeaker);
    }

    /**
     * Reports the same gates trySpeak checks, as booleans. It does not cover chooseLine or
     * tryDangerLine.
     */
    public static String debugBlockers(class_3222 player, class_1646 villager, IdentityVillagerData data, long currentTick) {
        PlayerDialogueState state = PLAYER_STATES.get(player.method_5667());
        long nextAreaIn = state == null ? 0L : Math.max(0L, state.nextLineTick - currentTick);
        long personalIn = Math.max(0L, PERSONAL_COOLDOWN_TICKS - (currentTick - data.villageridentity$getLastDialogueTick()));
        boolean nearby = player.method_5858(villager) <= DIALOGUE_RADIUS_SQUARED;
        boolean reentryReady = state == null || currentTick >= state.reentryDelayUntil;
        boolean sameSpeaker = state != null && villager.method_5667().equals(state.lastSpeaker);
        return "dialogueBlockers nearby=" + nearby
                + ", reentryReady=" + reentryReady
                + ", areaReady=" + (nextAreaIn <= 0L)
                + ", personalReady=" + (personalIn <= 0L)
                + ", sameAsLastSpeaker=" + sameSpeaker;
    }

    public static int cleanup(long currentTick) {
        int before = PLAYER_STATES.size();
        // 20 * 60 * 140 is 168000 ticks, or 140 minutes. States whose lastNearbyTick is still 0,
        // such as those created only by tryDangerLine, are kept.
        PLAYER_STATES.entrySet().removeIf(entry -> entry.getValue().lastNearbyTick > 0L && currentTick - entry.getValue().lastNearbyTick > 20 * 60 * 140L);
        return before - PLAYER_STATES.size();
    }

    /**
     * When method_6109() is true the gift_child group is used; otherwise gift_adult.
     */
    public static String giftLine(class_1646 villager) {
        VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
        if (villager.method_6109()) {
            return VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "gift_child", "Here! You can have this.");
        }
        return VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "gift_adult", "Here. I saved this for you.");
    }

    public static void sendGiftLine(class_3222 player, class_1646 villager) {
        sendLine(player, villager, new DialogueLine(giftLine(villager), true));
    }

    /**
     * The casts cannot overflow because both bounds are small constants.
     */
    private static long nextAreaInterval(class_1646 villager) {
        return villager.method_59922().method_39332((int) MIN_AREA_INTERVAL_TICKS, (int) MAX_AREA_INTERVAL_TICKS);
    }

    /**
     * Ranked in order, and the first match wins. Trust-tier lines use chat=true and the later
     * lines use chat=false. Each chance check draws its own float from method_43057, so the
     * culture (0.30), family (0.18 times weight) and community (0.35 each) rolls are independent.
     */
    private static DialogueLine chooseLine(class_3218 world, class_1646 villager, class_3222 player, VillageBehaviorProfile profile, TrustTier tier, boolean returned) {
        class_3852 profession = villager.method_7231().method_16924();

        // Depends on TrustTier declaration order: any tier declared at or after FAMILIAR gets the
        // return greeting ahead of every other branch.
        if (returned && tier.ordinal() >= TrustTier.FAMILIAR.ordinal()) {
            return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "return", "Good to see you again."), true);
        }

        if (tier == TrustTier.HOSTILE) {
            return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "hostile", "Keep your distance."), true);
        }

        if (tier == TrustTier.WARY) {
            return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "wary", "I remember what happened."), true);
        }

        if (tier == TrustTier.CHERISHED) {
            return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "cherished", "It feels better when you're around."), true);
        }

        // Trusted players get a profession line first, with a trusted-group line used when the
        // profession has none.
        if (tier == TrustTier.TRUSTED) {
            return new DialogueLine(trustedLine(villager, profession, profile), true);
        }

        // The rain check comes before the night check, so a rainy night uses the rain group.
        if (world.method_8419()) {
            return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "rain", "Rain again. The paths will be soft by morning."), false);
        }

        if (world.method_23886()) {
            return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "night", "Best not wander too far tonight."), false);
        }

        String cultureGroup = CultureBehaviorManager.recentDialogueGroup(villager, world.method_8510());
        // Needs both a group from CultureBehaviorManager and a draw below 0.30.
        if (cultureGroup != null && villager.method_59922().method_43057() < 0.30F) {
            return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), cultureGroup, cultureFallback(cultureGroup)), false);
        }

        FamilyState familyState = FamilyState.get(world);
        // For example, a weight of 1.5 gives a threshold of 0.27, and a weight of 0 never passes.
        // If neither family case applies, the roll is used up and selection continues below.
        if (villager.method_59922().method_43057() < 0.18F * profile.familyBondingWeight()) {
            if (villager.method_6109() && familyState.getChildRecord(villager.method_5667()).isPresent()) {
                return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "family_child", "Stay close where we can see you."), false);
            }
            if (!villager.method_6109() && !familyState.childrenOf(villager.method_5667()).isEmpty()) {
                return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "family_guardian", "Little ones wander fast when the day is bright."), false);
            }
        }

        // At or above 60 the warm group is tried and at or below -30 the cold group, each with its
        // own 0.35 draw. Values from -29 to 59 go straight to the everyday line.
        int villageTrust = VillageTrustManager.villageTrust(world, villager, player);
        if (villageTrust >= 60 && villager.method_59922().method_43057() < 0.35F) {
            return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "community_warm", "People speak well of you here."), false);
        }
        if (villageTrust <= -30 && villager.method_59922().method_43057() < 0.35F) {
            return new DialogueLine(VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "community_cold", "People remember what happens in this village."), false);
        }

        return new DialogueLine(everydayLine(villager, profession, profile), false);
    }

    private static String trustedLine(class_1646 villager, class_3852 profession, VillageBehaviorProfile profile) {
        // The trusted line is picked first and used only when pickProfession finds no profession
        // lines. For example, a farmer gets one of its two farmer lines, while a profession
        // without an entry gets this trusted line.
        String fallback = VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "trusted", "Good to see a friendly face.");
        return VillagerDialogueLibrary.pickProfession(villager, profile.dialogueVoice(), profession, fallback);
    }

    private static String everydayLine(class_1646 villager, class_3852 profession, VillageBehaviorProfile profile) {
        // Same pattern as trustedLine, with the ambient group as the fallback.
        String fallback = VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "ambient", "Another day, another bit of work.");
        return VillagerDialogueLibrary.pickProfession(villager, profile.dialogueVoice(), profession, fallback);
    }

    private static String dangerLine(class_1646 villager, VillageBehaviorProfile profile) {
        return VillagerDialogueLibrary.pick(villager, profile.dialogueVoice(), "danger", "Danger. Get clear.");
    }

    /**
     * Used only when the library has no lines for the group. culture_routine and any unknown group
     * share the default text.
     */
    private static String cultureFallback(String group) {
        return switch (group) {
            case "foraging" -> "There is always something useful along the path.";
            case "animal_observation" -> "Easy now. Just watch for a moment.";
            case "guardian_escort" -> "Stay close. We are only looking.";
            case "return_from_foraging" -> "The path was worth walking today.";
            default -> "A familiar path makes light work.";
        };
    }

    private static void sendLine(class_3222 player, class_1646 villager, DialogueLine line) {
        // Text is "Label: line". The chat flag is inverted into method_7353's second argument, so
        // chat=true passes false.
        player.method_7353(class_2561.method_43470(labelFor(villager) + ": " + line.text()), !line.chat());
    }

    /**
     * A custom name is used when method_16914() is true and method_5797() is non-null. The two
     * professions field_17051 and field_17062 give "Villager". Any other profession's registry
     * path is title-cased, so a path like "night_guard" becomes "Night Guard".
     */
    private static String labelFor(class_1646 villager) {
        if (villager.method_16914() && villager.method_5797() != null) {
            return villager.method_5797().getString();
        }

        class_3852 profession = villager.method_7231().method_16924();
        if (profession == class_3852.field_17051 || profession == class_3852.field_17062) {
            return "Villager";
        }

        String professionId = class_7923.field_41195.method_10221(profession).method_12832();
        return titleCase(professionId.replace('_', ' '));
    }

    /**
     * Splits on single spaces and skips the empty pieces left by repeated spaces. Only the first
     * character of each word is uppercased and the rest is kept. An empty or all-space input gives
     * "Villager".
     */
    private static String titleCase(String value) {
        String[] parts = value.split(" ");
        StringBuilder builder = new StringBuilder();

        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }

        return builder.isEmpty() ? "Villager" : builder.toString();
    }

    /**
     * chat selects how sendLine delivers the text.
     */
    private record DialogueLine(String text, boolean chat) {
    }

    /**
     * All fields start at 0, null or false, meaning never seen, no area wait, no reentry delay, no
     * last speaker and no return greeting pending.
     */
    private static final class PlayerDialogueState {
        /**
         * Last tick at which trySpeak saw this player near any villager. 0 means never.
         */
        private long lastNearbyTick;
        /**
         * Earliest tick for the next line from any villager near this player.
         */
        private long nextLineTick;
        /**
         * Tick until which trySpeak stays silent after a return.
         */
        private long reentryDelayUntil;
        /**
         * UUID of the villager that last spoke to this player, set by both trySpeak and
         * tryDangerLine.
         */
        private UUID lastSpeaker;
        /**
         * Set on return and cleared after the next line that trySpeak sends.
         */
        private boolean returnPending;
    }
}
