package za.co.weldedor.nerocompanion.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * The server-side custodian of the recovery ledger: each companion a player holds OUTSIDE this world, and
 * the tombstones suppressing deleted ones. Storage for the loader-free {@link RecoveryBook}.
 */
public final class RecoveryLedger extends SavedData {

    /** Wire shape for one tombstone, paired so the book's UUID↔wall-clock map survives restart. */
    private record Tomb(UUID id, long at) {
        static final Codec<Tomb> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Tomb::id),
                // A missing stamp reads 0 and is stamped to load-time in the constructor.
                Codec.LONG.optionalFieldOf("at", 0L).forGetter(Tomb::at))
                .apply(i, Tomb::new));
    }

    /**
     * Both lists are optional, so a file that lacks either one decodes as empty. Tombstones are
     * written as a list of id/time pairs because the book holds them as a map.
     */
    private static final Codec<RecoveryLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            LedgerEntry.CODEC.listOf().optionalFieldOf("entries", List.of())
                    .forGetter(l -> l.book.all()),
            Tomb.CODEC.listOf().optionalFieldOf("tombstones", List.of())
                    .forGetter(l -> l.book.tombstones().entrySet().stream()
                            .map(e -> new Tomb(e.getKey(), e.getValue())).toList()))
            .apply(i, RecoveryLedger::new));

    public static final SavedDataType<RecoveryLedger> TYPE = SavedDataCompat.type(
            Identifier.fromNamespaceAndPath("nerocompanion", "recovery_ledger"),
            RecoveryLedger::new, CODEC);

    public static final String RECOVERY_NAME = "nerocompanion:recovery_ledger";

    private final RecoveryBook book;

    public RecoveryLedger() {
        this(List.of(), List.of());
    }

    private RecoveryLedger(List<LedgerEntry> entries, List<Tomb> tombs) {
        // A LinkedHashMap keeps the tombstones in file order.
        Map<UUID, Long> stones = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        // An unstamped tombstone gets the load time, the same as vault entries. If an id appears
        // twice, the later tombstone overwrites the earlier one.
        tombs.forEach(t -> stones.put(t.id(), t.at() > 0L ? t.at() : now));
        // The hook is attached only after the book is built, so nothing done while building it can
        // mark the data dirty.
        this.book = new RecoveryBook(entries, stones);
        // Every mutation of the book marks the data dirty, applied once here rather than at each call site.
        book.onChange(this::setDirty);
    }

    public static RecoveryLedger get(MinecraftServer server) {
        return SavedDataRecovery.get(
                server.overworld(), TYPE, RecoveryLedger::new, RECOVERY_NAME);
    }

    /** The live book for this server — read and mutated in place (it persists via its change hook). */
    public static RecoveryBook book(MinecraftServer server) {
        // Changes made through this book are saved only because of the change hook registered in
        // the constructor.
        return get(server).book;
    }

    /** The underlying book of this ledger. */
    public RecoveryBook bookView() {
        return book;
    }
}
