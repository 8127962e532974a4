package za.co.weldedor.nerocompanion.privacy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Per-player privacy rows: three opt-out switches plus an activity clock used for
 * retention.
 */
public final class PrivacyPrefs extends SavedData {

    /** One player's stored preferences and last-seen time. */
    public record Row(long lastSeen,
                      boolean namesOff,
                      boolean chatterOff,
                      boolean pushOff) {
        /**
         * Every field is optional with a default, so a row missing any key still decodes. For
         * example, a row missing "seen" decodes with lastSeen 0.
         */
        static final Codec<Row> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.optionalFieldOf("seen", 0L).forGetter(Row::lastSeen),
                Codec.BOOL.optionalFieldOf("names_off", false).forGetter(Row::namesOff),
                Codec.BOOL.optionalFieldOf("chatter_off", false).forGetter(Row::chatterOff),
                Codec.BOOL.optionalFieldOf("push_off", false).forGetter(Row::pushOff))
                .apply(instance, Row::new));

        /**
         * Used only as a read fallback; it is never stored by row() itself.
         */
        public static final Row DEFAULT = new Row(0L, false, false, false);

        Row seen(long epochMillis) {
            return new Row(epochMillis, namesOff, chatterOff, pushOff);
        }
    }

    public enum Setting {
        NAMES("names"),
        CHATTER("chatter"),
        PUSH("push");

        private final String id;

        Setting(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    private static final Codec<Map<UUID, Row>> MAP_CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Row.CODEC);
    private static final Codec<PrivacyPrefs> CODEC =
            MAP_CODEC.xmap(PrivacyPrefs::new, prefs -> prefs.rows);
    public static final SavedDataType<PrivacyPrefs> TYPE = SavedDataCompat.type(
            Identifier.fromNamespaceAndPath("nerocompanion", "privacy"),
            PrivacyPrefs::new, CODEC);

    /** The recovery identity of this store. */
    public static final String RECOVERY_NAME = "nerocompanion:privacy";

    private final Map<UUID, Row> rows = new HashMap<>();

    public PrivacyPrefs() {
        this(Map.of());
    }

    /**
     * Loaded rows are copied into this class's own HashMap, which set, seen and forget then write
     * to.
     */
    private PrivacyPrefs(Map<UUID, Row> loaded) {
        this.rows.putAll(loaded);
    }

    public static PrivacyPrefs get(MinecraftServer server) {
        return SavedDataRecovery.get(server.overworld(), TYPE, PrivacyPrefs::new, RECOVERY_NAME);
    }

    public Row row(UUID player) {
        return rows.getOrDefault(player, Row.DEFAULT);
    }

    /** The stored row, or empty when the player has none (no DEFAULT placeholder). */
    public Optional<Row> find(UUID player) {
        return Optional.ofNullable(rows.get(player));
    }

    /**
     * A player with no row has every switch on. This matches row() returning DEFAULT.
     */
    public boolean isOff(UUID player, Setting setting) {
        Row row = rows.get(player);
        if (row == null) {
            return false;
        }
        return switch (setting) {
            case NAMES -> row.namesOff();
            case CHATTER -> row.chatterOff();
            case PUSH -> row.pushOff();
        };
    }

    /** Writes one switch and stamps the activity clock. */
    public void set(UUID player, Setting setting, boolean off, long epochMillis) {
        // If the player has no row, set() creates one from DEFAULT before applying the change.
        Row row = row(player);
        Row next = switch (setting) {
            case NAMES -> new Row(epochMillis, off, row.chatterOff(), row.pushOff());
            case CHATTER -> new Row(epochMillis, row.namesOff(), off, row.pushOff());
            case PUSH -> new Row(epochMillis, row.namesOff(), row.chatterOff(), off);
        };
        rows.put(player, next);
        setDirty();
    }

    /** The activity clock. The write is guarded by value so an unchanged date does not
     * mark the store dirty. */
    public void seen(UUID player, long epochMillis) {
        Row row = row(player);
        // This check also means that an absent player seen at 0 gets no row, since
        // DEFAULT.lastSeen is 0. Any other time creates a row.
        if (row.lastSeen() != epochMillis) {
            rows.put(player, row.seen(epochMillis));
            setDirty();
        }
    }

    /** Restores a row's activity date unconditionally. */
    public void restoreSeen(UUID player, long epochMillis) {
        // Unlike seen(), this always writes and marks the store dirty, even for an equal date or
        // an absent player.
        rows.put(player, row(player).seen(epochMillis));
        setDirty();
    }

    /** The row's activity date, or empty when nothing is stored. */
    public Optional<Long> lastSeen(UUID player) {
        Row row = rows.get(player);
        return row == null ? Optional.empty() : Optional.of(row.lastSeen());
    }

    /** Every player with a row. */
    public Set<UUID> players() {
        // Returns a snapshot, so callers can forget players while iterating over it.
        return Set.copyOf(rows.keySet());
    }

    /** Erasure participation: removes the player's row. */
    public boolean forget(UUID player) {
        // The store is marked dirty only when a row was actually removed.
        boolean removed = rows.remove(player) != null;
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /** Whether this store holds a row for the player. */
    public boolean holdsFor(UUID player) {
        return rows.containsKey(player);
    }

    public int size() {
        return rows.size();
    }
}
