/*
 * Registers the operator-only /villageridentity command tree and implements each subcommand as a
 * static handler that reads or changes villager trust, home claims, village trust, family,
 * culture, gift and config state through the mod's coordinator, managers and per-world state
 * objects. Most handlers follow one pattern: resolve the executing player with requirePlayer, the
 * target villager with asVillager or nearestVillager, or both, and return 0 after an error message
 * if either is missing. The "_nearest" shortcuts find the closest villager within NEAREST_RADIUS
 * of the source position and then delegate to the handler that takes an explicit target. Each
 * handler's int return becomes the command result: trust handlers return the trust value, counting
 * handlers return a count, most reports return 1, and failures return 0.
 */
package com.talvito.villageridentitymod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.talvito.villageridentitymod.behavior.CultureBehaviorManager;
import com.talvito.villageridentitymod.behavior.GiftManager;
import com.talvito.villageridentitymod.behavior.VillageTrustManager;
import com.talvito.villageridentitymod.behavior.VillagerIdentityCoordinator;
import com.talvito.villageridentitymod.compat.VillagerIdentityCompat;
import com.talvito.villageridentitymod.config.VillagerIdentityConfig;
import com.talvito.villageridentitymod.dialogue.VillagerDialogueLibrary;
import com.talvito.villageridentitymod.dialogue.VillagerDialogueManager;
import com.talvito.villageridentitymod.family.FamilyManager;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfile;
import com.talvito.villageridentitymod.profile.VillageBehaviorProfiles;
import com.talvito.villageridentitymod.state.FamilyState;
import com.talvito.villageridentitymod.state.HomeClaimState;
import com.talvito.villageridentitymod.state.TrustState;
import com.talvito.villageridentitymod.state.VillageIdentityState;
import com.talvito.villageridentitymod.tracking.IdentityVillagerData;
import com.talvito.villageridentitymod.tracking.TrustTier;
import com.talvito.villageridentitymod.village.VillageKeyResult;
import com.talvito.villageridentitymod.village.VillageResolver;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_4208;

/**
 * Static-only holder for the command tree and its handlers. The only state is the search radius
 * constant, so handlers can run for any source without setup beyond register().
 */
public final class VillagerIdentityCommands {
    /**
     * Radius in blocks for the "nearest" and "nearby" lookups. nearbyVillagers uses it twice:
     * doubled as the side of the search box, and squared (144) as the distance cutoff. The "12
     * blocks" error text and the "alarmWake radius=12" debug text are literals, so changing this
     * value leaves those messages unchanged.
     */
    private static final double NEAREST_RADIUS = 12.0D;

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private VillagerIdentityCommands() {
    }

    /**
     * Call once during mod initialization. It only hooks the Fabric command registration event,
     * and the tree is built inside the callback each time the event fires, so nothing is
     * registered until the server builds its command dispatcher.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The level-2 requirement on the root applies to every child node, so any source that
            // fails it cannot use any subcommand.
            LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("villageridentity")
                    .requires(source -> source.method_9259(2));

            // Trust subtree. get and set take an entity selector for the villager and a player
            // selector. set bounds "value" to IdentityVillagerData.MIN_TRUST..MAX_TRUST at parse
            // time, so the handlers never see an out-of-range value. The _nearest forms take the
            // player from the source instead.
            root.then(class_2170.method_9247("trust")
                    .then(class_2170.method_9247("get")
                            .then(class_2170.method_9244("villager", class_2186.method_9309())
                                    .then(class_2170.method_9244("player", class_2186.method_9305())
                                            .executes(context -> getTrust(
                                                    context.getSource(),
                                                    class_2186.method_9313(context, "villager"),
                                                    class_2186.method_9315(context, "player")
                                            )))))
                    .then(class_2170.method_9247("set")
                            .then(class_2170.method_9244("villager", class_2186.method_9309())
                                    .then(class_2170.method_9244("player", class_2186.method_9305())
                                            .then(class_2170.method_9244("value", IntegerArgumentType.integer(IdentityVillagerData.MIN_TRUST, IdentityVillagerData.MAX_TRUST))
                                                    .executes(context -> setTrust(
                                                            context.getSource(),
                                                            class_2186.method_9313(context, "villager"),
                                                            class_2186.method_9315(context, "player"),
                                                            IntegerArgumentType.getInteger(context, "value")
                                                    ))))))
                    .then(class_2170.method_9247("get_nearest")
                            .executes(context -> getNearestTrust(context.getSource())))
                    .then(class_2170.method_9247("set_nearest")
                            .then(class_2170.method_9244("value", IntegerArgumentType.integer(IdentityVillagerData.MIN_TRUST, IdentityVillagerData.MAX_TRUST))
                                    .executes(context -> setNearestTrust(context.getSource(), IntegerArgumentType.getInteger(context, "value"))))));

            // Home subtree: clear takes an explicit entity, while clear_nearest uses the closest
            // villager and does not need the source to be a player.
            root.then(class_2170.method_9247("home")
                    .then(class_2170.method_9247("clear")
                            .then(class_2170.method_9244("villager", class_2186.method_9309())
                                    .executes(context -> clearHome(context.getSource(), class_2186.method_9313(context, "villager")))))
                    .then(class_2170.method_9247("clear_nearest")
                            .executes(context -> clearNearestHome(context.getSource()))));

            // Alarm test subtree. Both forms end in testAlarm, whose result is the number of
            // villagers woken.
            root.then(class_2170.method_9247("alarm")
                    .then(class_2170.method_9247("test")
                            .then(class_2170.method_9244("villager", class_2186.method_9309())
                                    .executes(context -> testAlarm(context.getSource(), class_2186.method_9313(context, "villager")))))
                    .then(class_2170.method_9247("test_nearest")
                            .executes(context -> testNearestAlarm(context.getSource()))));

            // Gift testing exists only as a nearest-villager shortcut, because forceGift needs
            // both the villager and the executing player.
            root.then(class_2170.method_9247("gift")
                    .then(class_2170.method_9247("test_nearest")
                            .executes(context -> testNearestGift(context.getSource()))));

            // Culture routine test. Its result is 1 or 0, depending on whether the coordinator
            // reports that the routine started.
            root.then(class_2170.method_9247("culture")
                    .then(class_2170.method_9247("test_nearest")
                            .executes(context -> testNearestCulture(context.getSource()))));

            // Debug subtree: nearest prints one villager in depth, and nearby prints a short line
            // for each villager in range.
            root.then(class_2170.method_9247("debug")
                    .then(class_2170.method_9247("nearest")
                            .executes(context -> debugNearest(context.getSource())))
                    .then(class_2170.method_9247("nearby")
                            .executes(context -> debugNearby(context.getSource()))));

            // Global counters across all per-world state objects and static caches; no player or
            // villager is needed.
            root.then(class_2170.method_9247("stats")
                    .executes(context -> stats(context.getSource())));

            root.then(class_2170.method_9247("profile")
                    .then(class_2170.method_9247("nearest")
                            .executes(context -> profileNearest(context.getSource()))));

            // Village-level trust is keyed by the village key resolved from the nearest villager,
            // not by the villager itself. The set_nearest value uses the same MIN_TRUST..MAX_TRUST
            // bounds as personal trust.
            root.then(class_2170.method_9247("village")
                    .then(class_2170.method_9247("key_nearest")
                            .executes(context -> keyNearest(context.getSource())))
                    .then(class_2170.method_9247("trust")
                            .then(class_2170.method_9247("get_nearest")
                                    .executes(context -> getNearestVillageTrust(context.getSource())))
                            .then(class_2170.method_9247("set_nearest")
                                    .then(class_2170.method_9244("value", IntegerArgumentType.integer(IdentityVillagerData.MIN_TRUST, IdentityVillagerData.MAX_TRUST))
                                            .executes(context -> setNearestVillageTrust(context.getSource(),
                                                    IntegerArgumentType.getInteger(context, "value")))))));

            root.then(class_2170.method_9247("family")
                    .then(class_2170.method_9247("nearest")
                            .executes(context -> familyNearest(context.getSource()))));

            // Reloads the config file; the handler returns child_growth_days as the command
            // result.
            root.then(class_2170.method_9247("config")
                    .then(class_2170.method_9247("reload")
                            .executes(context -> reloadConfig(context.getSource()))));

            // dry_run and run share one handler, which the boolean switches between counting and
            // removing.
            root.then(class_2170.method_9247("cleanup")
                    .then(class_2170.method_9247("dry_run")
                            .executes(context -> cleanup(context.getSource(), true)))
                    .then(class_2170.method_9247("run")
                            .executes(context -> cleanup(context.getSource(), false))));

            // Reports which optional integrations VillagerIdentityCompat detected.
            root.then(class_2170.method_9247("compat")
                    .executes(context -> compat(context.getSource())));

            // Registers the fully built root in one call. Children added to root after this line
            // would not be part of this registration.
            dispatcher.register(root);
        });
    }

    /**
     * Reads the trust that the villager holds for the player and reports it with its tier. The
     * command result is the trust value, so a stored trust of 0 returns the same result as a
     * failed lookup.
     */
    private static int getTrust(class_2168 source, class_1297 entity, class_3222 player) {
        class_1646 villager = asVillager(source, entity);
        if (villager == null) {
            return 0;
        }

        // The cast relies on the villager instance implementing IdentityVillagerData; an entity
        // that does not would throw ClassCastException here.
        int trust = ((IdentityVillagerData) villager).villageridentity$getTrust(player.method_5667());
        // The tier is derived from the number by TrustTier.fromTrust and printed as its
        // lower-cased enum name.
        source.method_9226(() -> class_2561.method_43470("Trust: " + trust + " (" + TrustTier.fromTrust(trust).name().toLowerCase() + ")"), false);
        return trust;
    }

    /**
     * Writes the villager's trust for the player through the IdentityVillagerData accessor. Range
     * checking happens earlier, in the command argument bounds.
     */
    private static int setTrust(class_2168 source, class_1297 entity, class_3222 player, int value) {
        class_1646 villager = asVillager(source, entity);
        if (villager == null) {
            return 0;
        }

        ((IdentityVillagerData) villager).villageridentity$setTrust(player.method_5667(), value);
        // The feedback names the entity id, UUID and block position, so operators can tell which
        // villager was changed when several stand close together.
        source.method_9226(
                () -> class_2561.method_43470("Set trust to " + value + " for " + player.method_5477().getString()
                        + " on villager entityId=" + villager.method_5628()
                        + ", uuid=" + villager.method_5667()
                        + ", pos=" + villager.method_24515() + "."),
                true
        );
        return value;
    }

    /**
     * The player check runs before the villager lookup. A non-player source gets only the "must be
     * run by a player" error and never triggers the search.
     */
    private static int getNearestTrust(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        // Delegates to getTrust with the villager typed as an entity. asVillager then accepts it
        // at once, since it already is a villager.
        return getTrust(source, villager, player);
    }

    /**
     * Same player-then-villager order as getNearestTrust, then delegates the write to setTrust.
     */
    private static int setNearestTrust(class_2168 source, int value) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        return setTrust(source, villager, player, value);
    }

    /**
     * Clears the villager's home claim through the coordinator, which is given the source's world.
     * The result is always 1 once the entity is confirmed to be a villager.
     */
    private static int clearHome(class_2168 source, class_1297 entity) {
        class_1646 villager = asVillager(source, entity);
        if (villager == null) {
            return 0;
        }

        VillagerIdentityCoordinator.clearHome(source.method_9225(), villager);
        source.method_9226(() -> class_2561.method_43470("Cleared villager home claim."), true);
        return 1;
    }

    /**
     * Any source with a position can use this; no player is required because clearing a home does
     * not involve one.
     */
    private static int clearNearestHome(class_2168 source) {
        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        return clearHome(source, villager);
    }

    /**
     * Forces the coordinator's alarm around the villager. The command result is the number of
     * villagers it reports as woken, so 0 can mean either that nobody was woken or that the entity
     * was not a villager.
     */
    private static int testAlarm(class_2168 source, class_1297 entity) {
        class_1646 villager = asVillager(source, entity);
        if (villager == null) {
            return 0;
        }

        int woken = VillagerIdentityCoordinator.forceAlarm(source.method_9225(), villager);
        source.method_9226(() -> class_2561.method_43470("Soft alarm woke " + woken + " nearby villagers."), true);
        return woken;
    }

    /**
     * Nearest-villager shortcut for testAlarm; the source does not need to be a player.
     */
    private static int testNearestAlarm(class_2168 source) {
        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        return testAlarm(source, villager);
    }

    /**
     * Gifts need both sides, so the player is required first and then the closest villager is
     * found.
     */
    private static int testNearestGift(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        // forceGift reports the number of item stacks it dropped, and that count is used as both
        // the feedback and the command result.
        int dropped = VillagerIdentityCoordinator.forceGift(source.method_9225(), villager, player);
        source.method_9226(() -> class_2561.method_43470("Forced nearest villager gift; dropped " + dropped + " stack(s)."), true);
        return dropped;
    }

    /**
     * Triggers the culture routine on the closest villager. Detailed outcome data comes only from
     * debug nearest, as the feedback text says.
     */
    private static int testNearestCulture(class_2168 source) {
        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        boolean started = VillagerIdentityCoordinator.forceCultureRoutine(source.method_9225(), villager);
        source.method_9226(() -> class_2561.method_43470(
                "Culture routine started=" + started
                        + " for entityId=" + villager.method_5628()
                        + ". Use /villageridentity debug nearest for the exact result."
        ), true);
        // Converts the boolean into the command result: 1 if the routine started, 0 otherwise.
        return started ? 1 : 0;
    }

    /**
     * Prints a multi-line diagnostic for the closest villager and the executing player. All values
     * that feed the report are read up front, before any line is sent, so every line describes the
     * same moment.
     */
    private static int debugNearest(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        // One cast serves the personal trust, home and social-tick reads below.
        IdentityVillagerData data = (IdentityVillagerData) villager;
        // The behaviour profile is looked up from the villager's type, so villagers of the same
        // type share a profile whatever their profession.
        VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
        // entityLocal is the raw entry in the villager's own trust map, with a missing entry shown
        // as 0. It is printed next to the accessor result and the world-state value so the three
        // sources can be compared.
        int entityTrust = data.villageridentity$getTrustMap().getOrDefault(player.method_5667(), 0);
        TrustState trustState = TrustState.get(source.method_9225());
        // getStoredTrust returns an empty OptionalInt when the world state has no entry, which the
        // report prints as "missing" rather than a number.
        OptionalInt worldTrust = trustState.getStoredTrust(villager.method_5667(), player.method_5667());
        int personalTrust = data.villageridentity$getTrust(player.method_5667());
        // The village key result carries the key plus how it was obtained (source, cache hit,
        // cache age). The same key is used for both the stored and the computed village trust.
        VillageKeyResult villageKey = VillagerIdentityCoordinator.villageKey(source.method_9225(), villager);
        VillageIdentityState villageState = VillageIdentityState.get(source.method_9225());
        // stored is the raw world-state entry, which may be absent. getTrust on the next line
        // gives the value the mod uses, for comparison.
        OptionalInt storedVillageTrust = villageState.getStoredTrust(villageKey.key(), player.method_5667());
        int villageTrust = villageState.getTrust(villageKey.key(), player.method_5667());
        // Effective trust comes from the coordinator, which is given both the villager and the
        // player.
        int effectiveTrust = VillagerIdentityCoordinator.effectiveTrust(source.method_9225(), villager, player);
        // Remaining gift cooldown in ticks. formatTicks turns zero or negative values into
        // "ready".
        long giftCooldown = VillagerIdentityCoordinator.giftCooldownRemaining(source.method_9225(), villager, player);
        class_4208 home = data.villageridentity$getOwnedHome();
        // The squared entity distance is square-rooted to give blocks, and is printed with
        // Locale.ROOT so the decimal separator is always a dot.
        double distance = Math.sqrt(player.method_5858(villager));

        source.method_9226(() -> class_2561.method_43470("Villager Identity Debug"), false);
        source.method_9226(() -> class_2561.method_43470("target entityId=" + villager.method_5628() + ", uuid=" + villager.method_5667() + ", pos=" + villager.method_24515()), false);
        source.method_9226(() -> class_2561.method_43470("player uuid=" + player.method_5667() + ", pos=" + player.method_24515()
                + ", distance=" + String.format(Locale.ROOT, "%.1f", distance)), false);
        source.method_9226(() -> class_2561.method_43470("type=" + VillageBehaviorProfiles.idOf(villager.method_7231().method_16919())
                + ", profile=" + profile.displayName()
                + ", voice=" + profile.dialogueVoice()
                + ", profession=" + villager.method_7231().method_16924().comp_818()), false);
        source.method_9226(() -> class_2561.method_43470("personalTrust=" + personalTrust
                + " (" + TrustTier.fromTrust(personalTrust).name().toLowerCase() + ")"
                + ", entityLocal=" + entityTrust
                + ", worldState=" + (worldTrust.isPresent() ? worldTrust.getAsInt() : "missing")
                + ", worldRecord=" + trustState.hasVillagerRecord(villager.method_5667())
                + ", trustEntries=" + trustState.trustEntryCount(villager.method_5667())), false);
        source.method_9226(() -> class_2561.method_43470("villageTrust=" + villageTrust
                + " (" + TrustTier.fromTrust(villageTrust).name().toLowerCase() + ")"
                + ", worldState=" + (storedVillageTrust.isPresent() ? storedVillageTrust.getAsInt() : "missing")
                + ", effectiveTrust=" + effectiveTrust
                + " (" + TrustTier.fromTrust(effectiveTrust).name().toLowerCase() + ")"), false);
        // Village key diagnostics: how the key was resolved, whether the resolver cache served it,
        // and the cache entry's age in ticks.
        source.method_9226(() -> class_2561.method_43470("villageKey=" + villageKey.key().asString()
                + ", villageKeySource=" + villageKey.source()
                + ", cache=" + (villageKey.cached() ? "hit" : "miss")
                + ", cacheAge=" + villageKey.cacheAgeTicks() + "t"
                + ", villageRecords=" + villageState.villageCount()), false);
        // method_6109 is negated so the line reads as "adult"; the config value is shown next to
        // it for comparing growth settings.
        source.method_9226(() -> class_2561.method_43470("adult=" + !villager.method_6109()
                + ", personalTrustRecords=" + trustState.villagerRecordCount()
                + ", config child_growth_days=" + VillagerIdentityConfig.childGrowthDays()), false);
        // The owned home may be null, which prints as "none". Otherwise it prints the dimension
        // identifier followed by the position.
        source.method_9226(() -> class_2561.method_43470("home=" + (home == null
                ? "none"
                : home.comp_2207().method_29177() + " " + home.comp_2208())), false);
        // Gift eligibility, the formatted cooldown and the selected table, followed on the next
        // line by the GiftManager blocker text that explains an ineligible result.
        source.method_9226(() -> class_2561.method_43470("gift eligible=" + VillagerIdentityCoordinator.canGiftNow(source.method_9225(), villager, player)
                + ", cooldown=" + formatTicks(giftCooldown)
                + ", table=" + VillagerIdentityCoordinator.selectedGiftTableId(villager)), false);
        source.method_9226(() -> class_2561.method_43470(GiftManager.debugBlockers(source.method_9225(), villager, player)), false);
        source.method_9226(() -> class_2561.method_43470(FamilyManager.debug(source.method_9225(), villager)), false);
        // The family target may be null, which prints as "none". The cooldown readiness is
        // computed from the current world time and the villager's last social tick.
        class_2338 familyTarget = FamilyManager.chooseFamilyTarget(source.method_9225(), villager);
        source.method_9226(() -> class_2561.method_43470("familyMovement"
                + " target=" + (familyTarget == null ? "none" : familyTarget)
                + ", cooldownReady=" + FamilyManager.canRunFamilyNudge(source.method_9225().method_8510(), data.villageridentity$getLastSocialTick())), false);
        // Dialogue state and dialogue blockers are both computed for the same player, villager,
        // data and current world time.
        source.method_9226(() -> class_2561.method_43470(VillagerDialogueManager.debugState(
                player,
                villager,
                data,
                source.method_9225().method_8510()
        )), false);
        source.method_9226(() -> class_2561.method_43470(VillagerDialogueManager.debugBlockers(
                player,
                villager,
                data,
                source.method_9225().method_8510()
        )), false);
        source.method_9226(() -> class_2561.method_43470(CultureBehaviorManager.debug(source.method_9225(), villager)), false);
        // The social movement status is fetched once, and both its allowed flag and its reason are
        // printed from that one result.
        VillagerIdentityCompat.SocialMovementStatus socialMovement = VillagerIdentityCoordinator.socialMovementStatus(source.method_9225(), villager);
        source.method_9226(() -> class_2561.method_43470("compat " + VillagerIdentityCompat.summary()), false);
        source.method_9226(() -> class_2561.method_43470("socialMovement allowed=" + socialMovement.allowed()
                + ", reason=" + socialMovement.reason()), false);
        source.method_9226(() -> class_2561.method_43470(VillageTrustManager.debugTrade(
                source.method_9225(),
                villager,
                player
        )), false);
        // Lists the conditions that can block behaviours: sleeping, trading, danger and recent
        // alarm, all evaluated live at print time.
        source.method_9226(() -> class_2561.method_43470("blockers sleeping=" + villager.method_6113()
                + ", trading=" + villager.method_18009()
                + ", danger=" + VillagerIdentityCoordinator.isDangerous(source.method_9225(), villager)
                + ", recentAlarm=" + VillagerIdentityCoordinator.hasRecentAlarm(source.method_9225(), villager)), false);
        // The radius and limit in this line are fixed text, not values read from any field. Only
        // the two flags after them are evaluated.
        source.method_9226(() -> class_2561.method_43470("alarmWake radius=12, limit=3, sourceDanger="
                + VillagerIdentityCoordinator.isDangerous(source.method_9225(), villager)
                + ", sourceRecentAlarm=" + VillagerIdentityCoordinator.hasRecentAlarm(source.method_9225(), villager)), false);
        // Returns 1 whenever a player and a villager were both found, whatever the diagnostics
        // show.
        return 1;
    }

    /**
     * Lists villagers in range of the source, closest first. Each line gives personal, village and
     * effective trust for the executing player, plus the key source and the world-state value.
     */
    private static int debugNearby(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        List<class_1646> villagers = nearbyVillagers(source);
        if (villagers.isEmpty()) {
            // Same message as nearestVillager gives for an empty search, so both debug paths read
            // alike.
            source.method_9213(class_2561.method_43470("No villager found within 12 blocks."));
            return 0;
        }

        TrustState trustState = TrustState.get(source.method_9225());
        source.method_9226(() -> class_2561.method_43470("Nearby Villagers (" + villagers.size() + ")"), false);
        // At most 8 villagers are printed. The list is already sorted by distance, so these are
        // the 8 closest. With 11 in range, the header says 11, lines #1 to #8 are printed, and the
        // result is 11.
        int limit = Math.min(8, villagers.size());
        for (int i = 0; i < limit; i++) {
            class_1646 villager = villagers.get(i);
            IdentityVillagerData data = (IdentityVillagerData) villager;
            int personalTrust = data.villageridentity$getTrust(player.method_5667());
            int villageTrust = VillagerIdentityCoordinator.villageTrust(source.method_9225(), villager, player);
            int effectiveTrust = VillagerIdentityCoordinator.effectiveTrust(source.method_9225(), villager, player);
            VillageKeyResult villageKey = VillagerIdentityCoordinator.villageKey(source.method_9225(), villager);
            OptionalInt worldTrust = trustState.getStoredTrust(villager.method_5667(), player.method_5667());
            double distance = Math.sqrt(player.method_5858(villager));
            // Copied into a new local because the feedback lambda can capture only effectively
            // final variables, and i changes each loop.
            int index = i + 1;
            source.method_9226(() -> class_2561.method_43470("#" + index
                    + " entityId=" + villager.method_5628()
                    + ", uuid=" + shortUuid(villager.method_5667())
                    + ", pos=" + villager.method_24515()
                    + ", dist=" + String.format(Locale.ROOT, "%.1f", distance)
                    + ", profession=" + villager.method_7231().method_16924().comp_818()
                    + ", personal=" + personalTrust
                    + ", village=" + villageTrust
                    + ", effective=" + effectiveTrust
                    + ", keySource=" + villageKey.source()
                    + ", world=" + (worldTrust.isPresent() ? worldTrust.getAsInt() : "missing")), false);
        }
        // The result is the total number in range, not the number of lines printed.
        return villagers.size();
    }

    /**
     * Prints counters from all four per-world state objects and the static caches. Nothing is
     * changed, and the result is always 1.
     */
    private static int stats(class_2168 source) {
        // Each state object is fetched for the source's world, so the counts cover only that
        // world.
        TrustState trustState = TrustState.get(source.method_9225());
        VillageIdentityState villageState = VillageIdentityState.get(source.method_9225());
        FamilyState familyState = FamilyState.get(source.method_9225());
        HomeClaimState homeState = HomeClaimState.get(source.method_9225());

        source.method_9226(() -> class_2561.method_43470("Villager Identity Stats"), false);
        source.method_9226(() -> class_2561.method_43470("homeClaims=" + homeState.claimCount()
                + ", personalTrustVillagers=" + trustState.villagerRecordCount()
                + ", personalTrustEntries=" + trustState.totalTrustEntryCount()
                + ", giftCooldownEntries=" + trustState.totalGiftEntryCount()), false);
        source.method_9226(() -> class_2561.method_43470("villageRecords=" + villageState.villageCount()
                + ", villageTrustEntries=" + villageState.totalTrustEntryCount()
                + ", villageCooldowns=" + villageState.totalCooldownCount()), false);
        source.method_9226(() -> class_2561.method_43470("familyRecords=" + familyState.childRecordCount()
                + ", guardianLinks=" + familyState.guardianLinkCount()
                + ", villageKeyCache=" + VillageResolver.cacheSize()
                + ", cultureRuntimeStates=" + CultureBehaviorManager.stateCount()), false);
        source.method_9226(() -> class_2561.method_43470("profileDefaults=" + VillageBehaviorProfiles.defaultCount()
                + ", profileOverrides=" + VillageBehaviorProfiles.overrideCount()
                + ", dialogueOverrides=" + VillagerDialogueLibrary.overrideCount()
                + ", config child_growth_days=" + VillagerIdentityConfig.childGrowthDays()), false);
        return 1;
    }

    /**
     * Dumps every tunable of the closest villager's behaviour profile. Like debug nearest, it
     * refuses non-player sources before searching.
     */
    private static int profileNearest(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        // The profile is resolved from the villager's type exactly as in debugNearest, so both
        // commands show the same profile for a given villager.
        VillageBehaviorProfile profile = VillageBehaviorProfiles.fromVillagerType(villager.method_7231().method_16919());
        source.method_9226(() -> class_2561.method_43470("Villager Identity Profile"), false);
        source.method_9226(() -> class_2561.method_43470("target entityId=" + villager.method_5628()
                + ", uuid=" + villager.method_5667()
                + ", type=" + VillageBehaviorProfiles.idOf(villager.method_7231().method_16919())), false);
        source.method_9226(() -> class_2561.method_43470("display=" + profile.displayName()
                + ", voice=" + profile.dialogueVoice()
                + ", profession=" + villager.method_7231().method_16924().comp_818()), false);
        source.method_9226(() -> class_2561.method_43470("movement=" + profile.movementWeight()
                + ", social=" + profile.socialWeight()
                + ", shelter=" + profile.shelterWeight()
                + ", outdoor=" + profile.outdoorWeight()
                + ", alarm=" + profile.alarmSensitivity()), false);
        source.method_9226(() -> class_2561.method_43470("trustGain=" + profile.trustGainMultiplier()
                + ", villageTrustGain=" + profile.villageTrustGainMultiplier()
                + ", familyBonding=" + profile.familyBondingWeight()
                + ", childSocial=" + profile.childSocialWeight()
                + ", communitySpread=" + profile.communitySpreadWeight()), false);
        source.method_9226(() -> class_2561.method_43470("foraging=" + profile.foragingWeight()
                + ", animalObservation=" + profile.animalObservationWeight()
                + ", guardianEscort=" + profile.guardianEscortWeight()
                + ", cultureRoutine=" + profile.cultureRoutineWeight()
                + ", meetingBehavior=" + profile.meetingBehaviorWeight()), false);
        source.method_9226(() -> class_2561.method_43470("cultureCooldown=" + profile.cultureBehaviorCooldownTicks() + "t"
                + ", animalCooldown=" + profile.animalObservationCooldownTicks() + "t"
                + ", guardianCooldown=" + profile.guardianEscortCooldownTicks() + "t"
                + ", allowHunting=" + profile.allowAdultHunting()
                + ", allowChildGuardianForaging=" + profile.allowChildGuardianForaging()), false);
        source.method_9226(() -> class_2561.method_43470("preferredResources=" + profile.preferredResourceTags()
                + ", preferredAnimals=" + profile.preferredAnimalTags()), false);
        source.method_9226(() -> class_2561.method_43470("adultGiftTable=" + profile.adultGiftTable()
                + ", childGiftTable=" + profile.childGiftTable()), false);
        return 1;
    }

    /**
     * Shows how the closest villager's village key was resolved and what village trust the
     * executing player has under that key.
     */
    private static int keyNearest(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        // The key is resolved once and reused for the trust read and for all three output lines,
        // so the key printed is the one the trust value belongs to.
        VillageKeyResult villageKey = VillagerIdentityCoordinator.villageKey(source.method_9225(), villager);
        int trust = VillageIdentityState.get(source.method_9225()).getTrust(villageKey.key(), player.method_5667());
        source.method_9226(() -> class_2561.method_43470("Villager Identity Village Key"), false);
        source.method_9226(() -> class_2561.method_43470(
                "nearestVillager entityId=" + villager.method_5628()
                        + ", uuid=" + villager.method_5667()
                        + ", pos=" + villager.method_24515()
        ), false);
        source.method_9226(() -> class_2561.method_43470(
                "key=" + villageKey.key().asString()
                        + ", source=" + villageKey.source()
                        + ", cache=" + (villageKey.cached() ? "hit" : "miss")
                        + ", cacheAge=" + villageKey.cacheAgeTicks() + "t"
        ), false);
        source.method_9226(() -> class_2561.method_43470(
                "anchor=" + villageKey.key().anchor()
                        + ", type=" + villageKey.key().villagerType()
                        + ", villageTrust=" + trust
                        + " (" + TrustTier.fromTrust(trust).name().toLowerCase() + ")"
        ), false);
        return 1;
    }

    /**
     * Runs cleanup on every persistent state and, outside dry runs, on three static runtime
     * caches, then reports the counts. One world-time reading is shared by all the time-based
     * cleanups.
     */
    private static int cleanup(class_2168 source, boolean dryRun) {
        long time = source.method_9225().method_8510();
        // Each state's cleanup receives dryRun and returns counts either way, so the state figures
        // appear in both modes.
        HomeClaimState.CleanupResult homeCleanup = HomeClaimState.get(source.method_9225()).cleanup(source.method_9225(), time, dryRun);
        TrustState.CleanupResult trustCleanup = TrustState.get(source.method_9225()).cleanup(dryRun);
        VillageIdentityState.CleanupResult villageCleanup = VillageIdentityState.get(source.method_9225()).cleanup(time, dryRun);
        FamilyState.CleanupResult familyCleanup = FamilyState.get(source.method_9225()).cleanup(dryRun);
        // The resolver cache, temporary attack cooldowns and culture runtime states are not called
        // at all in a dry run, so those three fields always report 0 there rather than a projected
        // count.
        int cacheRemoved = dryRun ? 0 : VillageResolver.cleanupCache(time);
        int temporaryCooldownsRemoved = dryRun ? 0 : VillageTrustManager.cleanupTemporaryCooldowns(time);
        int cultureStatesRemoved = dryRun ? 0 : CultureBehaviorManager.cleanup(time);

        // The header says which mode ran, so a dry-run report cannot be mistaken for a real
        // removal.
        source.method_9226(() -> class_2561.method_43470("Villager Identity Cleanup " + (dryRun ? "Dry Run" : "Run")), true);
        source.method_9226(() -> class_2561.method_43470("homeClaimsRemoved=" + homeCleanup.removedClaims()
                + ", neutralPersonalTrustEntries=" + trustCleanup.neutralTrustEntriesRemoved()
                + ", emptyPersonalTrustRecords=" + trustCleanup.emptyVillagerRecordsRemoved()), false);
        source.method_9226(() -> class_2561.method_43470("neutralVillageTrustEntries=" + villageCleanup.neutralTrustEntriesRemoved()
                + ", expiredVillageCooldowns=" + villageCleanup.expiredCooldownsRemoved()
                + ", emptyVillageRecords=" + villageCleanup.emptyVillageRecordsRemoved()), false);
        source.method_9226(() -> class_2561.method_43470("emptyFamilyRecords=" + familyCleanup.emptyFamilyRecordsRemoved()
                + ", cacheRemoved=" + cacheRemoved
                + ", temporaryAttackCooldownsRemoved=" + temporaryCooldownsRemoved
                + ", cultureStatesRemoved=" + cultureStatesRemoved), false);
        return 1;
    }

    /**
     * Reads the executing player's village-level trust under the nearest villager's key, and
     * returns that trust as the result.
     */
    private static int getNearestVillageTrust(class_2168 source) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        // The village key comes from the coordinator, as in the debug and key commands, so all of
        // them report against the same key.
        VillageKeyResult villageKey = VillagerIdentityCoordinator.villageKey(source.method_9225(), villager);
        int trust = VillageIdentityState.get(source.method_9225()).getTrust(villageKey.key(), player.method_5667());
        source.method_9226(() -> class_2561.method_43470("Village trust: " + trust
                + " (" + TrustTier.fromTrust(trust).name().toLowerCase() + ")"
                + ", key=" + villageKey.key().asString()
                + ", source=" + villageKey.source()
                + ", nearestVillager=" + villager.method_5628()), false);
        return trust;
    }

    /**
     * Writes village-level trust under the nearest villager's key. Every villager that resolves to
     * the same key then shares the new value, not just the nearest one.
     */
    private static int setNearestVillageTrust(class_2168 source, int value) {
        class_3222 player = requirePlayer(source);
        if (player == null) {
            return 0;
        }

        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        VillageKeyResult villageKey = VillagerIdentityCoordinator.villageKey(source.method_9225(), villager);
        // The bounds were enforced when the argument was parsed; this call stores the value
        // without further checks here.
        VillageIdentityState.get(source.method_9225()).setTrust(villageKey.key(), player.method_5667(), value);
        source.method_9226(() -> class_2561.method_43470("Set village trust to " + value
                + ", key=" + villageKey.key().asString()
                + ", source=" + villageKey.source()
                + ", nearestVillager=" + villager.method_5628()), true);
        return value;
    }

    /**
     * Family diagnostics only; any source with a position can use it, because no player is
     * involved.
     */
    private static int familyNearest(class_2168 source) {
        class_1646 villager = nearestVillager(source);
        if (villager == null) {
            return 0;
        }

        source.method_9226(() -> class_2561.method_43470("Villager Family Debug"), false);
        source.method_9226(() -> class_2561.method_43470("target entityId=" + villager.method_5628()
                + ", uuid=" + villager.method_5667()
                + ", pos=" + villager.method_24515()), false);
        source.method_9226(() -> class_2561.method_43470(FamilyManager.debug(source.method_9225(), villager)), false);
        return 1;
    }

    /**
     * Reloads the config first, so the feedback and the returned child_growth_days show the values
     * just loaded.
     */
    private static int reloadConfig(class_2168 source) {
        VillagerIdentityConfig.load();
        source.method_9226(() -> class_2561.method_43470("Reloaded villageridentitymod config: child_growth_days=" + VillagerIdentityConfig.childGrowthDays()
                + ", culture=" + VillagerIdentityConfig.cultureRoutinesEnabled()
                + ", foraging=" + VillagerIdentityConfig.foragingEnabled()
                + ", animalObservation=" + VillagerIdentityConfig.animalObservationEnabled()
                + ", guardianEscort=" + VillagerIdentityConfig.guardianEscortEnabled()
                + ", hunting=" + VillagerIdentityConfig.adultHuntingEnabled()
                + ", file=" + VillagerIdentityConfig.path()), true);
        return VillagerIdentityConfig.childGrowthDays();
    }

    /**
     * Reports detected integrations and the override counts. vanillaFallback is true exactly when
     * the villager-types integration is not loaded.
     */
    private static int compat(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("Villager Identity Compatibility"), false);
        source.method_9226(() -> class_2561.method_43470(VillagerIdentityCompat.summary()), false);
        source.method_9226(() -> class_2561.method_43470("profileDefaults=" + VillageBehaviorProfiles.defaultCount()
                + ", profileOverrides=" + VillageBehaviorProfiles.overrideCount()
                + ", dialogueOverrides=" + VillagerDialogueLibrary.overrideCount()
                + ", vanillaFallback=" + !VillagerIdentityCompat.isVillagerTypesLoaded()), false);
        // Prints one of two fixed labels, depending only on whether the defensive villagers
        // integration is detected.
        source.method_9226(() -> class_2561.method_43470("futureDefenseIntegration="
                + (VillagerIdentityCompat.isDefensiveVillagersLoaded() ? "detected-no-api-yet" : "waiting-for-mod")), false);
        return 1;
    }

    /**
     * Narrows a selected entity to a villager. On failure it sends the error itself, so callers
     * only need to return 0 on null.
     */
    private static class_1646 asVillager(class_2168 source, class_1297 entity) {
        if (entity instanceof class_1646 villager) {
            return villager;
        }
        source.method_9213(class_2561.method_43470("Selected entity is not a villager."));
        return null;
    }

    /**
     * Returns the executing player, or null with an error already sent when the source has no
     * player, for example a console source.
     */
    private static class_3222 requirePlayer(class_2168 source) {
        class_3222 player = source.method_44023();
        if (player == null) {
            source.method_9213(class_2561.method_43470("This shortcut must be run by a player."));
        }
        return player;
    }

    /**
     * Picks the closest villager within range of the source position, sending the "no villager"
     * error and returning null when none is found. The list from nearbyVillagers is already
     * sorted, so min returns the same villager as the first element would.
     */
    private static class_1646 nearestVillager(class_2168 source) {
        return nearbyVillagers(source).stream()
                .min(Comparator.comparingDouble(villager -> villager.method_5707(source.method_9222())))
                .orElseGet(() -> {
                    source.method_9213(class_2561.method_43470("No villager found within 12 blocks."));
                    return null;
                });
    }

    /**
     * Collects villagers within NEAREST_RADIUS of the source position, sorted by squared distance.
     * An empty list means none were in range.
     */
    private static List<class_1646> nearbyVillagers(class_2168 source) {
        class_243 pos = source.method_9222();
        // Cube with side length twice the radius, then trimmed to a sphere by the distance check.
        class_238 searchBox = class_238.method_30048(pos, NEAREST_RADIUS * 2.0D, NEAREST_RADIUS * 2.0D, NEAREST_RADIUS * 2.0D);
        // The source's entity is passed as the one to exclude, so a villager running the command
        // (through execute as) never finds itself. The predicate trims the cube to a sphere: an
        // offset of (10, 0, 10) is inside the cube but has squared distance 200, which is above
        // 144, so it is dropped.
        return source.method_9225().method_8333(
                        source.method_9228(),
                        searchBox,
                        entity -> entity instanceof class_1646 && entity.method_5707(pos) <= NEAREST_RADIUS * NEAREST_RADIUS
                ).stream()
                .map(entity -> (class_1646) entity)
                .sorted(Comparator.comparingDouble(villager -> villager.method_5707(pos)))
                .toList();
    }

    /**
     * Returns the first 8 characters of the canonical UUID string, which is its first hex group,
     * to keep nearby lines short.
     */
    private static String shortUuid(UUID uuid) {
        return uuid.toString().substring(0, 8);
    }

    /**
     * Formats a tick count for display, using 20 ticks per second.
     */
    private static String formatTicks(long ticks) {
        // Zero or negative remaining time means the cooldown is over.
        if (ticks <= 0L) {
            return "ready";
        }

        long seconds = ticks / 20L;
        long minutes = seconds / 60L;
        // Days are counted directly from ticks using the config's day length, not from minutes.
        long days = ticks / VillagerIdentityConfig.TICKS_PER_MINECRAFT_DAY;
        // In the day form, the minute part is taken modulo 20.
        if (days > 0L) {
            return days + "d " + (minutes % 20L) + "m";
        }

        // Worked example, assuming the count is below one configured day: 1,500 ticks gives 75
        // seconds and 1 minute, so "1m 15s".
        if (minutes > 0L) {
            return minutes + "m " + (seconds % 60L) + "s";
        }

        // Under one minute only seconds are shown, and integer division truncates, so 15 ticks
        // prints "0s".
        return seconds + "s";
    }
}
