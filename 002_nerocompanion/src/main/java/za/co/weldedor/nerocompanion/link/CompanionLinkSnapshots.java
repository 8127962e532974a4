/*
 * Builds one player's companion data as JSON for the roster, salvage and bay sections. snapshot
 * reads the view supplier once per call and dispatches on the section name. Each section builder
 * stamps asOf from the view's clock, or from the system clock when the view is null, and then
 * fills its body. Roster rows prefer live entity data over the stored record snapshot, field by
 * field. Roster and bay both read entries through own, which keeps only those whose owner matches
 * the requested player.
 */
package za.co.weldedor.nerocompanion.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.alert.AlertText;
import za.co.weldedor.nerocompanion.bond.BondLevels;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerolandcore.link.LinkSnapshotProvider;

/**
 * Snapshot provider that projects companion state, read through
 * {@link CompanionLinkView}, into player-scoped JSON objects for the
 * {@code roster}, {@code salvage} and {@code bay} sections.
 */
public final class CompanionLinkSnapshots implements LinkSnapshotProvider {
    /** Within this many blocks of its owner a live companion is "near you". */
    static final double NEAR_YOU = 64.0;
    /** Within this many blocks of its home a live companion is "at home". */
    static final double AT_HOME = 16.0;

    /**
     * Queried on every snapshot call, so it may yield a different view each time, or null; each
     * section builder handles a null view by returning an empty section.
     */
    private final Supplier<CompanionLinkView> view;

    public CompanionLinkSnapshots(Supplier<CompanionLinkView> view) {
        this.view = view;
    }

    @Override public String moduleId() { return "nerocompanion"; }
    @Override public int schemaVersion() { return 1; }
    @Override public List<String> sections() { return CompanionLinkModule.SECTIONS; }

    @Override
    public JsonObject snapshot(UUID playerId, String section, Map<String, String> params) {
        CompanionLinkView world = this.view.get();
        // A null player or section yields an empty object; the view has already been fetched by
        // this point, so the supplier runs even for rejected requests.
        if (playerId == null || section == null) return new JsonObject();
        return switch (section) {
            case "roster" -> roster(world, playerId);
            case "salvage" -> salvage(world, playerId);
            case "bay" -> bay(world, playerId);
            // Unknown section names produce an empty object rather than an exception.
            default -> new JsonObject();
        };
    }

    // --- roster ------------------------------------------------------------

    static JsonObject roster(CompanionLinkView world, UUID owner) {
        JsonObject out = new JsonObject();
        JsonArray rows = new JsonArray();
        // asOf and an empty companions array are written before the null check, so even a missing
        // view produces a well-formed, timestamped result.
        out.addProperty("asOf", world == null ? System.currentTimeMillis() : world.nowMillis());
        out.add("companions", rows);
        if (world == null) return out;
        Optional<HomePos> ownerAt = world.ownerAt(owner);
        for (LedgerEntry entry : own(world, owner)) {
            rows.add(row(world, entry, ownerAt));
        }
        return out;
    }

    private static JsonObject row(CompanionLinkView world, LedgerEntry entry,
                                  Optional<HomePos> ownerAt) {
        CompanionRecord record = entry.snapshot();
        // Live state is only looked up for LIVE entries; every other state is projected purely
        // from the stored record.
        Optional<CompanionLinkView.Live> live = entry.is(LedgerEntry.State.LIVE)
                ? world.live(entry) : Optional.empty();

        CompanionMode mode = live.map(CompanionLinkView.Live::mode).orElse(record.mode());
        // When live state exists, its name and home are used as they are, even if empty; the
        // record's values are not consulted as a fallback.
        Optional<String> name = live.isPresent() ? live.get().name() : record.name();
        Optional<HomePos> home = live.isPresent() ? live.get().home() : record.home();
        Optional<HomePos> at = where(entry, live);

        JsonObject row = new JsonObject();
        row.addProperty("id", entry.companionId().toString());
        row.addProperty("type", coarseType(record.type()));
        row.addProperty("chassis", record.type().toString());
        row.addProperty("name", displayName(record.type(), name));
        // Skin and hat as namespaced ids, or null when absent.
        addId(row, "skin", live.isPresent() ? live.get().skin() : record.skin());
        addId(row, "hat", live.isPresent() ? live.get().hat() : record.hat());
        row.addProperty("mode", mode.id());
        JsonArray modes = new JsonArray();
        // The live list is used only when it is non-empty (the Live constructor turns null into an
        // empty list); otherwise the view is asked using the chassis type and the resolved mode.
        List<CompanionMode> supportedModes = live
                .map(CompanionLinkView.Live::supportedModes)
                .filter(list -> !list.isEmpty())
                .orElseGet(() -> world.supportedModes(record.type(), mode));
        for (CompanionMode supported : supportedModes) modes.add(supported.id());
        row.add("supportedModes", modes);
        // Charge is clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
        row.addProperty("charge", clampPercent(live
                .map(CompanionLinkView.Live::charge)
                .orElseGet(() -> world.chargePercent(record))));
        row.addProperty("chargeMax", 100);
        // Capsule entries always report "Unknown"; any other state without a resolved position
        // also reports "Unknown".
        row.addProperty("dimension", entry.is(LedgerEntry.State.CAPSULE)
                ? "Unknown"
                : at.map(p -> dimensionName(p.dimension().toString())).orElse("Unknown"));
        row.addProperty("areaHint", areaHint(entry.state(), at, home, ownerAt));
        row.addProperty("lost", entry.is(LedgerEntry.State.LOST));
        // Bond is projected as a level number derived from the bond points.
        row.addProperty("bond", BondLevels.level(live
                .map(CompanionLinkView.Live::bondPoints)
                .orElse(record.bondPoints())));
        // Kind of the companion's home: bay, pad or none.
        row.addProperty("home", home.map(h -> world.homeKind(h).id())
                .orElse(CompanionLinkView.HomeKind.NONE.id()));
        row.addProperty("parked", entry.is(LedgerEntry.State.PARKED));
        return row;
    }

    /** Where a companion is *now*, as far as the server can honestly say. */
    private static Optional<HomePos> where(LedgerEntry entry, Optional<CompanionLinkView.Live> live) {
        // Resolution order is the live position, then the bay for a parked entry, then nothing for
        // a capsule, and otherwise the last known position. A parked entry with no bay therefore
        // falls through to lastKnown.
        if (live.isPresent()) return Optional.of(live.get().at());
        if (entry.is(LedgerEntry.State.PARKED) && entry.bay().isPresent()) return entry.bay();
        if (entry.is(LedgerEntry.State.CAPSULE)) return Optional.empty(); // no position survives a capsule
        return entry.lastKnown();
    }

    /**
     * Coarse location hint: parked companions are "at_home"; live ones are
     * "near_you", "at_home" or "away"; everything else is "unknown".
     */
    static String areaHint(LedgerEntry.State state, Optional<HomePos> at, Optional<HomePos> home,
                          Optional<HomePos> ownerAt) {
        // Parked entries count as home even when no position is known.
        if (state == LedgerEntry.State.PARKED) return "at_home";
        if (state != LedgerEntry.State.LIVE || at == null || at.isEmpty()) return "unknown";
        HomePos here = at.get();
        // The owner check runs first. A companion 40 blocks from its owner and 5 from its home
        // therefore reports near_you, not at_home.
        if (ownerAt != null && ownerAt.isPresent() && within(here, ownerAt.get(), NEAR_YOU)) return "near_you";
        if (home != null && home.isPresent() && within(here, home.get(), AT_HOME)) return "at_home";
        return "away";
    }

    private static boolean within(HomePos a, HomePos b, double range) {
        // Squared distance is compared with the squared range, which avoids a square root. For a
        // range of 64 the limit is 4096, and an offset of (30, 0, 40) gives 2500, so it is within
        // range. Positions in different dimensions never match.
        return a.dimension().equals(b.dimension()) && a.pos().distSqr(b.pos()) <= range * range;
    }

    // --- salvage -----------------------------------------------------------

    static JsonObject salvage(CompanionLinkView world, UUID owner) {
        JsonObject out = new JsonObject();
        out.addProperty("asOf", world == null ? System.currentTimeMillis() : world.nowMillis());
        Optional<CompanionLinkView.SalvageView> hold = world == null
                ? Optional.empty() : world.salvage(owner);
        // A salvage view with a count of zero is treated like no salvage: held is false, count is
        // 0 and expiresAt is null.
        boolean held = hold.isPresent() && hold.get().count() > 0;
        out.addProperty("held", held);
        out.addProperty("count", held ? hold.get().count() : 0);
        if (held) {
            out.addProperty("expiresAt", hold.get().expiresAtMillis());
        } else {
            // An explicit JSON null keeps the expiresAt key present in every response.
            out.add("expiresAt", JsonNull.INSTANCE);
        }
        return out;
    }

    // --- bay -----------------------------------------------------------------

    static JsonObject bay(CompanionLinkView world, UUID owner) {
        JsonObject out = new JsonObject();
        JsonArray bays = new JsonArray();
        out.addProperty("asOf", world == null ? System.currentTimeMillis() : world.nowMillis());
        out.add("bays", bays);
        if (world == null) return out;

        // Bays that recover any of the player's companions — parked at one, or
        // registered as one's home — in deterministic (dimension, pos) order.
        List<LedgerEntry> entries = own(world, owner);
        // The set removes duplicate bays shared by several companions; its insertion order does
        // not matter because the list is sorted afterwards.
        Set<HomePos> found = new LinkedHashSet<>();
        for (LedgerEntry entry : entries) {
            if (entry.is(LedgerEntry.State.PARKED) && entry.bay().isPresent()) found.add(entry.bay().get());
        }
        for (LedgerEntry entry : entries) {
            // Homes are taken from the stored record, not live state, and only homes the view
            // classifies as BAY are added, so pads are skipped.
            entry.snapshot().home()
                    .filter(h -> !found.contains(h) && world.homeKind(h) == CompanionLinkView.HomeKind.BAY)
                    .ifPresent(found::add);
        }
        List<HomePos> ordered = new ArrayList<>(found);
        // Sorting by the dimension id string and then by x, y and z makes the indices stable
        // across calls. For example, minecraft:overworld sorts before minecraft:the_nether, and
        // within one dimension (0,64,5) comes before (10,64,0).
        ordered.sort(Comparator.comparing((HomePos p) -> p.dimension().toString())
                .thenComparingInt(p -> p.pos().getX())
                .thenComparingInt(p -> p.pos().getY())
                .thenComparingInt(p -> p.pos().getZ()));

        // Indices start at 1 and follow the sorted order.
        int index = 1;
        for (HomePos at : ordered) {
            JsonObject bay = new JsonObject();
            bay.addProperty("index", index++);
            JsonArray slots = new JsonArray();
            for (LedgerEntry entry : entries) {
                // Only companions parked at this exact bay fill its slots, so a bay known only as
                // a home gets an empty slots array.
                if (!entry.is(LedgerEntry.State.PARKED)
                        || entry.bay().filter(at::equals).isEmpty()) {
                    continue;
                }
                CompanionRecord record = entry.snapshot();
                JsonObject slot = new JsonObject();
                slot.addProperty("companionId", entry.companionId().toString());
                slot.addProperty("type", coarseType(record.type()));
                slot.addProperty("chassis", record.type().toString());
                slot.addProperty("name", displayName(record.type(), record.name()));
                // Slot charge comes from the stored record through the view, never from live
                // state.
                slot.addProperty("charge", clampPercent(world.chargePercent(record)));
                slots.add(slot);
            }
            bay.add("slots", slots);
            bays.add(bay);
        }
        return out;
    }

    // --- shared projection helpers -------------------------------------------

    private static List<LedgerEntry> own(CompanionLinkView world, UUID owner) {
        List<LedgerEntry> out = new ArrayList<>();
        for (LedgerEntry entry : world.entriesOf(owner)) {
            // Entries with a different owner are dropped even if the view returned them for this
            // player.
            if (owner.equals(entry.owner())) out.add(entry); // defense in depth: never cross players
        }
        return out;
    }

    /** Coarse family label: "pet", "bot" or "drone". */
    static String coarseType(Identifier type) {
        String path = type.getPath();
        // Any chassis outside the nerocompanion namespace, any path containing scrapling and any
        // path ending in _pet maps to "pet". Otherwise a path ending in _drone maps to "drone" and
        // everything else maps to "bot". For example, nerocompanion:scout_drone gives "drone" and
        // nerocompanion:helper gives "bot".
        if (!"nerocompanion".equals(type.getNamespace())
                || path.contains("scrapling") || path.endsWith("_pet")) {
            return "pet"; // third-party chassis always project as pets
        }
        return path.endsWith("_drone") ? "drone" : "bot";
    }

    /** The player's chosen name or the kind's default label. */
    static String displayName(Identifier type, Optional<String> name) {
        // Blank names are skipped, and if capName reduces a name to empty the type's default label
        // from AlertText is used instead.
        return name.filter(n -> !n.isBlank())
                .map(CompanionRecord::capName)
                .filter(n -> !n.isEmpty())
                .orElseGet(() -> AlertText.typeName(type.getPath()));
    }

    private static void addId(JsonObject row, String key, Optional<Identifier> id) {
        // Writes the id as a namespaced string, or an explicit null so the key is always present.
        if (id.isPresent()) row.addProperty(key, id.get().toString());
        else row.add(key, JsonNull.INSTANCE);
    }

    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /** Friendly display name for a dimension id string. */
    static String dimensionName(String dimensionId) {
        // The three vanilla dimensions get fixed labels; any other id has its namespace stripped
        // and its path turned into title-cased words.
        if (dimensionId == null || dimensionId.isBlank()) return "Unknown";
        return switch (dimensionId) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "The Nether";
            case "minecraft:the_end" -> "The End";
            default -> {
                int colon = dimensionId.indexOf(':');
                String path = colon >= 0 ? dimensionId.substring(colon + 1) : dimensionId;
                StringBuilder out = new StringBuilder();
                // The path is lowercased and split on runs of underscore, slash, dot or hyphen.
                // Words containing anything other than letters or digits are dropped and the rest
                // are capitalised, so "mymod:deep_dark/caves" becomes "Deep Dark Caves".
                for (String word : path.toLowerCase(Locale.ROOT).split("[_/.\\-]+")) {
                    if (word.isEmpty() || !word.codePoints().allMatch(Character::isLetterOrDigit)) continue;
                    if (!out.isEmpty()) out.append(' ');
                    out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                String name = out.toString();
                // If no usable words remain, for example a path made only of symbols, the result
                // is "Unknown".
                if (name.isEmpty()) yield "Unknown";
                // Names are cut to 48 characters and trimmed, so a cut that lands just after a
                // space leaves no trailing blank.
                yield name.length() > 48 ? name.substring(0, 48).trim() : name;
            }
        };
    }
}
