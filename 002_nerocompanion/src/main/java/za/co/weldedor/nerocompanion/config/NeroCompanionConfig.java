/*
 * Declares NeroCompanion's settings on one shared schema and reads them back for the rest of the
 * mod. Each setting is a static ConfigValue built through SCHEMA with a key, a default, bounds for
 * numbers, a boolean flag and a player-facing description. The accessors call get() each time they
 * run, so a caller always sees the value held at that moment. Related settings are bundled into
 * records (CompanionLimits, AuthorityRules, Salvage, Hud) so one call reads a whole policy. The
 * values are created during class initialisation, so they are all on SCHEMA before init() hands it
 * to ConfigManager.register.
 */
package za.co.weldedor.nerocompanion.config;

import java.util.Locale;

import za.co.weldedor.nerocompanion.authority.AuthorityRules;
import za.co.weldedor.nerocompanion.scheduler.CompanionLimits;
import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.config.ConfigSchema;
import za.co.weldedor.nerolandcore.config.ConfigValue;

/**
 * Configuration schema for NeroCompanion.
 */
public final class NeroCompanionConfig {

    /**
     * Every ConfigValue below is created through this schema, so registering it in init() carries
     * all of them along.
     */
    public static final ConfigSchema SCHEMA =
            ConfigSchema.create("nerocompanion", "NeroCompanion configuration.");

    /**
     * Passes false as the flag after the default, as the HUD settings do, while the gameplay
     * settings pass true.
     */
    private static final ConfigValue<Boolean> TELEMETRY = SCHEMA.bool(
            "telemetryEnabled", true,
            false,
            "send anonymous, NeroCompanion-only crash reports (Sentry, EU servers) - ON by default. "
                    + "Sends the stack trace, mod/MC/loader/OS/Java versions and your other installed "
                    + "mods' ids and versions; never your IP, username, UUID, world data or chat; file "
                    + "paths are scrubbed of your account name. Set false to opt out of all of it (takes "
                    + "effect on restart). See PRIVACY.md");

    /**
     * For intRange the numbers after the key are the default and then the lower and upper bound:
     * 4, allowed from 1 to 64.
     */
    private static final ConfigValue<Integer> MAX_COMPANIONS_PER_PLAYER = SCHEMA.intRange(
            "maxCompanionsPerPlayer", 4, 1, 64, true,
            "most companions one player may have deployed at once (parked and capsuled ones do not count)");

    private static final ConfigValue<Integer> MAX_ACTIVE_BOTS_PER_REGION = SCHEMA.intRange(
            "maxActiveBotsPerChunkRegion", 16, 1, 512, true,
            "most deployed companions of all players in one 8x8-chunk region; deploying into a full region is refused");

    /**
     * Both distances can be set on their own, and sleep's range starts at 16 while throttle's
     * reaches 256, so a config may put sleep below throttle; limits() corrects that.
     */
    private static final ConfigValue<Integer> THROTTLE_DISTANCE = SCHEMA.intRange(
            "throttleDistance", 32, 8, 256, true,
            "beyond this many blocks from its owner a companion thinks on every 4th tick only");

    private static final ConfigValue<Integer> SLEEP_DISTANCE = SCHEMA.intRange(
            "sleepDistance", 64, 16, 512, true,
            "beyond this many blocks from its owner an idle companion falls asleep (no AI, no energy drain)");

    private static final ConfigValue<Integer> LOW_BATTERY_PERCENT = SCHEMA.intRange(
            "energy.lowBatteryPercent", 10, 1, 50, true,
            "at or below this charge a companion heads home to its pad or bay, or sleeps in place if it has none");

    private static final ConfigValue<Integer> RETURN_HOME_RANGE = SCHEMA.intRange(
            "energy.returnHomeRange", 96, 8, 512, true,
            "a low-battery companion only flies or walks home when its home is within this many blocks");

    private static final ConfigValue<Boolean> PVP_BOTS = SCHEMA.bool(
            "pvpBots", false, true,
            "let combat companions attack players (still needs server PvP and the owner's own permission)");

    private static final ConfigValue<Boolean> MINING_ENABLED = SCHEMA.bool(
            "mining.enabled", true, true,
            "let mining companions break blocks at all");

    private static final ConfigValue<Integer> MINING_MAX_JOB_SIZE = SCHEMA.intRange(
            "mining.maxJobSize", 9, 1, 16, true,
            "edge length of the largest cube one mining job may cover");

    private static final ConfigValue<Boolean> COMBAT_ENABLED = SCHEMA.bool(
            "combat.enabled", true, true,
            "let combat companions attack at all");

    /**
     * Counted in minutes while the owner is online; the offline bound below is counted in days, up
     * to 3650.
     */
    private static final ConfigValue<Integer> LOST_AFTER_MINUTES = SCHEMA.intRange(
            "lostAfterMinutes", 30, 1, 10080, true,
            "a deployed companion that has not been seen for this many minutes while its owner is online "
                    + "(its chunk unloaded) counts as lost and can be reclaimed from a Bay or with /nscomp recover; "
                    + "killed companions are lost at once");

    private static final ConfigValue<Integer> LOST_AFTER_OFFLINE_DAYS = SCHEMA.intRange(
            "lostAfterOfflineDays", 30, 1, 3650, true,
            "a deployed companion that has not been seen for this many days counts as lost even if its owner "
                    + "never comes back (its last-known position is dropped); lost companions are then deleted "
                    + "after privacy.ledgerRetentionDays");

    /**
     * Zero is the free setting and is also the default.
     */
    private static final ConfigValue<Integer> RECLAIM_COST = SCHEMA.intRange(
            "reclaimCost", 0, 0, 1_000_000, true,
            "credits a reclaim costs (0 = free). Only charged when an economy mod provides Weldedor Core "
                    + "currency; without one, reclaiming is always free");

    private static final ConfigValue<Boolean> SALVAGE_ENABLED = SCHEMA.bool(
            "salvage.enabled", true, true,
            "let companions gather their owner's dropped items after the owner dies (never with keepInventory)");

    private static final ConfigValue<Boolean> SALVAGE_CARRY_BOTS = SCHEMA.bool(
            "salvage.carryBotsByDefault", true, true,
            "carry bots salvage without a Salvage Chip (false = only companions with the chip)");

    /**
     * Measured in ticks at 20 per second, so the default 1200 is one minute and the range runs
     * from 5 seconds to 10 minutes.
     */
    private static final ConfigValue<Integer> SALVAGE_WINDOW_TICKS = SCHEMA.intRange(
            "salvageWindowTicks", 1200, 100, 12000, true,
            "how long after the owner's death (in ticks, 20 per second) companions keep gathering the dropped items");

    private static final ConfigValue<Integer> SALVAGE_HOLD_MINUTES = SCHEMA.intRange(
            "salvageHoldMinutes", 60, 1, 1440, true,
            "how long a companion holds salvaged items for its owner; after that they drop where the companion "
                    + "is (only while the owner is online - an offline owner's items wait for them)");

    private static final ConfigValue<Integer> LEDGER_RETENTION_DAYS = SCHEMA.intRange(
            "privacy.ledgerRetentionDays", 180, 1, 3650, true,
            "days of inactivity after which a player's companion data is deleted from every store "
                    + "(recovery ledger, capsule vault, salvage hold, incubators, privacy settings); the "
                    + "same bound applies to each capsuled or lost companion's ledger entry, a capsule's "
                    + "stored home and job data, an unclaimed salvage hold and an erasure marker that are "
                    + "not used for that long. See PRIVACY.md");

    private static final ConfigValue<Boolean> ALLOW_NAMES = SCHEMA.bool(
            "privacy.allowNames", true, true,
            "show companion names to other players as nameplates (false = names are only ever shown to their "
                    + "owner, on the HUD, screens and Remote; nameplates are hidden for everyone)");

    private static final ConfigValue<Integer> EXPORT_COOLDOWN_SECONDS = SCHEMA.intRange(
            "privacy.exportCooldownSeconds", 300, 10, 86400, true,
            "seconds a player must wait between two /nscomp export requests");

    private static final ConfigValue<Boolean> HUD_ENABLED = SCHEMA.bool(
            "hud.enabled", true,
            false, "draw the companion strip (your companions' type, charge, job and name)");

    /**
     * Kept as free text; hud() passes it on without checking it against the listed anchors.
     */
    private static final ConfigValue<String> HUD_ANCHOR = SCHEMA.string(
            "hud.anchor", "TOP_LEFT", false,
            "where the strip sits: TOP_LEFT, TOP_CENTRE, TOP_RIGHT, MIDDLE_LEFT, CENTRE, "
                    + "MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_CENTRE or BOTTOM_RIGHT");

    private static final ConfigValue<Integer> HUD_OFFSET_X = SCHEMA.intRange(
            "hud.offsetX", 0, -2000, 2000, false,
            "extra horizontal offset of the strip in GUI pixels");

    private static final ConfigValue<Integer> HUD_OFFSET_Y = SCHEMA.intRange(
            "hud.offsetY", 0, -2000, 2000, false,
            "extra vertical offset of the strip in GUI pixels");

    private static final ConfigValue<Boolean> HUD_SHOW_NAMES = SCHEMA.bool(
            "hud.showNames", true,
            false, "show names on the strip (false = always the compact form)");

    private static final ConfigValue<Boolean> HUD_COMPACT = SCHEMA.bool(
            "hud.compact", false,
            false, "force the compact strip (no names)");

    /**
     * Kept as free text; season() strips and lower-cases it before anyone reads it.
     */
    private static final ConfigValue<String> SEASON = SCHEMA.string(
            "season", "none", true,
            "the server's season for seasonal skins and hats: none, spring, summer, autumn, "
                    + "winter or festive. Never read from the real clock - an admin sets it "
                    + "(e.g. festive unlocks the Party Cone)");

    private static final ConfigValue<Integer> DEBUG_MAX_SPAWN = SCHEMA.intRange(
            "debug.maxSpawn", 64, 1, 256, true,
            "most test companions one /nscomp debug spawn may create (operators in creative only)");

    private NeroCompanionConfig() {}

    /**
     * Reads throttle once so the same value is both the throttle distance and the floor for the
     * sleep distance. With throttle 100 and sleep 64 the limits carry 100 for both, so a companion
     * is never asleep while still inside the throttle band.
     */
    public static CompanionLimits limits() {
        int throttle = THROTTLE_DISTANCE.get();
        return new CompanionLimits(
                MAX_COMPANIONS_PER_PLAYER.get(),
                MAX_ACTIVE_BOTS_PER_REGION.get(),
                throttle,
                Math.max(throttle, SLEEP_DISTANCE.get()),
                LOW_BATTERY_PERCENT.get(),
                RETURN_HOME_RANGE.get());
    }

    /**
     * The three gates are read together in the order mining, combat, PvP.
     */
    public static AuthorityRules authorityRules() {
        return new AuthorityRules(MINING_ENABLED.get(), COMBAT_ENABLED.get(), PVP_BOTS.get());
    }

    public static int miningMaxJobSize() {
        return MINING_MAX_JOB_SIZE.get();
    }

    public static int lostAfterMinutes() {
        return LOST_AFTER_MINUTES.get();
    }

    /**
     * The cast to long comes before the multiply. One day is 86,400,000 ms, so in int arithmetic
     * even 25 days (2,160,000,000) would pass the int maximum; the default 30 days gives
     * 2,592,000,000 and the 3650-day cap 315,360,000,000.
     */
    public static long lostAfterOfflineMillis() {
        return (long) LOST_AFTER_OFFLINE_DAYS.get() * 24L * 60L * 60L * 1000L;
    }

    public static int reclaimCost() {
        return RECLAIM_COST.get();
    }

    /** The salvage policy, read together. */
    public record Salvage(boolean enabled, boolean carryBotsByDefault,
                          int windowTicks, int holdMinutes) {}

    /**
     * Each field is read fresh per call; holdMinutes and windowTicks stay in their configured
     * units for the caller to convert.
     */
    public static Salvage salvage() {
        return new Salvage(SALVAGE_ENABLED.get(), SALVAGE_CARRY_BOTS.get(),
                SALVAGE_WINDOW_TICKS.get(), SALVAGE_HOLD_MINUTES.get());
    }

    public static int ledgerRetentionDays() {
        return LEDGER_RETENTION_DAYS.get();
    }

    /**
     * Reads the same setting as lostAfterOfflineMillis, unconverted, for callers that work in
     * days.
     */
    public static int lostAfterOfflineDays() {
        return LOST_AFTER_OFFLINE_DAYS.get();
    }

    public static boolean allowNames() {
        return ALLOW_NAMES.get();
    }

    /**
     * The Integer is unboxed and multiplied by a long literal, so the product is long; the default
     * 300 seconds gives 300,000 ms and the 86,400-second cap 86,400,000.
     */
    public static long exportCooldownMillis() {
        return EXPORT_COOLDOWN_SECONDS.get() * 1000L;
    }

    /**
     * Same long conversion as the offline bound: the default 180 days gives 15,552,000,000 ms.
     */
    public static long ledgerRetentionMillis() {
        return (long) LEDGER_RETENTION_DAYS.get() * 24L * 60L * 60L * 1000L;
    }

    /** The HUD settings, read together. */
    public record Hud(boolean enabled, String anchor, int offsetX, int offsetY,
                      boolean showNames, boolean compact) {}

    /**
     * Bundles all six HUD values in one record so a renderer reads a consistent set per call;
     * offsets are GUI pixels within plus or minus 2000.
     */
    public static Hud hud() {
        return new Hud(HUD_ENABLED.get(), HUD_ANCHOR.get(), HUD_OFFSET_X.get(),
                HUD_OFFSET_Y.get(), HUD_SHOW_NAMES.get(), HUD_COMPACT.get());
    }

    /** The season id, trimmed and lower-cased; blank or missing reads as none. */
    public static String season() {
        String value = SEASON.get();
        // A null read becomes empty instead of failing. Locale.ROOT keeps the lower-casing the
        // same whatever the default locale, so "  Festive " always becomes "festive".
        value = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        // A blank value falls back to "none", the same as the default.
        return value.isEmpty() ? "none" : value;
    }

    public static int debugMaxSpawn() {
        return DEBUG_MAX_SPAWN.get();
    }

    public static boolean isTelemetryEnabled() {
        return TELEMETRY.get();
    }

    /**
     * Must run for the schema and its values to reach ConfigManager.
     */
    public static void init() {
        ConfigManager.register(SCHEMA);
    }
}
