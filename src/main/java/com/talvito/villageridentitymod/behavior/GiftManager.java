/*
 * Decides when a villager gives loot-table gifts to a player whose personal trust is at the top
 * level, and exposes the same checks for commands and debugging. tick runs the automatic path. It
 * stops in the two states debugBlockers labels sleeping and trading, then checks distance,
 * personal trust, the per-player cooldown kept in IdentityVillagerData and a random roll. Only
 * then does it call giveTrustedGift and stamp the gift tick. forceGift skips every check but still
 * stamps the tick, so it restarts the cooldown. giveTrustedGift picks the adult or child table
 * from the villager's profile, rolls it and drops each stack at the villager.
 */
package com.talvito.villageridentitymod.behavior;

import com.talvito.villageridentitymod.VillagerIdentityMod;
import com.talvito.villageridentitymod.dialogue.VillagerDialogueManager;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfile;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfiles;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;

import java.util.List;

import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8567;

public final class GiftManager {
    /**
     * Per-player wait between gifts, in world ticks, measured from the tick stored by
     * villageridentity$setLastGiftTick.
     */
    private static final long GIFT_COOLDOWN_TICKS = 72_000L;
    /**
     * Personal trust needed before any gift; callers compare with >=, so exactly 100 qualifies.
     */
    private static final int CHERISHED_TRUST = 100;
    /**
     * Compared with squared distance, which avoids a square root; it admits players within 8
     * blocks.
     */
    private static final double GIFT_RADIUS_SQUARED = 64.0D;

    private GiftManager() {
    }

    public static void tick(class_3218 world, class_1646 villager, IdentityVillagerData data, long time) {
        if (villager.method_6113() || villager.method_18009()) {
            return;
        }

        // Cherished players nearby may get a gift: once the per-player cooldown has passed, a small chance each tick.
        List<class_3222> players = world.method_18766(player -> player.method_5858(villager) <= GIFT_RADIUS_SQUARED);
        if (players.isEmpty()) {
            return;
        }

        // Only the first player returned by the query is considered; if that player is not
        // cherished or is still cooling down, the tick ends even when another nearby player would
        // qualify.
        class_3222 targetPlayer = players.get(0);
        int trust = data.villageridentity$getTrust(targetPlayer.method_5667());
        if (trust < CHERISHED_TRUST) {
            return;
        }

        if (!data.villageridentity$canGift(targetPlayer.method_5667(), time, GIFT_COOLDOWN_TICKS)) {
            return;
        }

        // Only a roll below 0.02 passes, so a qualifying player has a 2% chance per tick.
        if (villager.method_59922().method_43057() >= 0.02F) {
            return;
        }

        giveTrustedGift(world, villager, targetPlayer);
        // Stamped even when giveTrustedGift failed and returned 0, so a failed attempt still
        // starts the cooldown.
        data.villageridentity$setLastGiftTick(targetPlayer.method_5667(), time);
    }

    public static int forceGift(class_3218 world, class_1646 villager, class_3222 player) {
        int generatedStacks = giveTrustedGift(world, villager, player);
        ((IdentityVillagerData) villager).villageridentity$setLastGiftTick(player.method_5667(), world.method_8510());
        return generatedStacks;
    }

    public static long cooldownRemaining(class_3218 world, class_1646 villager, class_3222 player) {
        IdentityVillagerData data = (IdentityVillagerData) villager;
        long now = world.method_8510();
        long last = data.villageridentity$getLastGiftTick(player.method_5667());
        // A negative stored tick means no gift yet, and a stored tick later than now also counts
        // as ready. Example: last 1000 and now 31000 give 72000 - 30000 = 42000 ticks left.
        if (last < 0L || now < last) {
            return 0L;
        }
        return Math.max(0L, GIFT_COOLDOWN_TICKS - (now - last));
    }

    public static boolean canGiftNow(class_3218 world, class_1646 villager, class_3222 player) {
        IdentityVillagerData data = (IdentityVillagerData) villager;
        return data.villageridentity$getTrust(player.method_5667()) >= CHERISHED_TRUST
                && data.villageridentity$canGift(player.method_5667(), world.method_8510(), GIFT_COOLDOWN_TICKS);
    }

    /**
     * The profile comes from the villager's type id; children get its child table and adults its
     * adult table.
     */
    public static class_2960 selectedGiftTableId(class_1646 villager) {
        VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
        return villager.method_6109() ? profile.childGiftTable() : profile.adultGiftTable();
    }

    /**
     * Builds a one-line report of the inputs that tick and canGiftNow check, plus the culture
     * group from CultureBehaviorManager, shown as none when that returns null.
     */
    public static String debugBlockers(class_3218 world, class_1646 villager, class_3222 player) {
        IdentityVillagerData data = (IdentityVillagerData) villager;
        int trust = data.villageridentity$getTrust(player.method_5667());
        String culture = CultureBehaviorManager.recentDialogueGroup(villager, world.method_8510());
        return "giftBlockers"
                + " sleeping=" + villager.method_6113()
                + ", trading=" + villager.method_18009()
                + ", personalTrust=" + trust
                + ", cherishedRequired=" + CHERISHED_TRUST
                + ", cooldown=" + cooldownRemaining(world, villager, player) + "t"
                + ", recentCulture=" + (culture == null ? "none" : culture);
    }

    /**
     * Returns the number of stacks the table produced, including empty ones that dropGift skips.
     * Any RuntimeException from the lookup or the roll is logged, the player gets a fallback chat
     * line, and 0 is returned.
     */
    private static int giveTrustedGift(class_3218 world, class_1646 villager, class_3222 player) {
        class_2960 giftTableId = selectedGiftTableId(villager);
        class_5321<class_52> key = class_5321.method_29179(class_7924.field_50079, giftTableId);
        try {
            class_52 lootTable = world.method_8503().method_58576().method_58295(key);
            class_8567 context = new class_8567.class_8568(world)
                    .method_51874(class_181.field_24424, villager.method_19538())
                    .method_51874(class_181.field_1226, villager)
                    .method_51875(class_173.field_16235);
            List<class_1799> gifts = lootTable.method_51878(context);
            gifts.forEach(stack -> dropGift(world, villager, stack));
            // The dialogue line is sent only after every stack has been spawned, and never on the
            // failure path.
            VillagerDialogueManager.sendGiftLine(player, villager);
            return gifts.size();
        } catch (RuntimeException e) {
            VillagerIdentityMod.LOGGER.warn("Failed to generate villager gift from {}: {}", key.method_29177(), e.toString());
            player.method_7353(class_2561.method_43470("Villager: I wanted to give you something, but misplaced it."), false);
            return 0;
        }
    }

    private static void dropGift(class_3218 world, class_1646 villager, class_1799 stack) {
        if (stack.method_7960()) {
            return;
        }
        class_243 position = villager.method_19538();
        // The item entity starts half a block above the villager's position.
        class_1542 item = new class_1542(world, position.field_1352, position.field_1351 + 0.5D, position.field_1350, stack);
        item.method_6988();
        world.method_8649(item);
    }
}
