package za.co.weldedor.nerocompanion.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerocompanion.recovery.RecoveryBook;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Saved data holding the {@link RecoveryBook}: its {@link LedgerEntry} list and tombstones. Changes to the
 * book mark this data dirty.
 */
public final class RecoveryLedger extends SavedData {

    /** A tombstoned id and when it was recorded (epoch ms). */
    private record Tomb(UUID id, long at) {
        /**
         * A missing "at" decodes as 0; the ledger constructor stamps it with the load time.
         */
        static final Codec<Tomb> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Tomb::id),
                Codec.LONG.optionalFieldOf("at", 0L).forGetter(Tomb::at)
        ).apply(i, Tomb::new));
    }

    /**
     * The tombstone map is written as a list of Tomb records and rebuilt into a map on load.
     */
    private static final Codec<RecoveryLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            LedgerEntry.CODEC.listOf().optionalFieldOf("entries", java.util.List.of())
                    .forGetter(l -> l.book.all()),
            Tomb.CODEC.listOf().optionalFieldOf("tombstones", java.util.List.of())
                    .forGetter(l -> l.book.tombstones().entrySet().stream()
                            .map(e -> new Tomb(e.getKey(), e.getValue())).toList())
    ).apply(i, RecoveryLedger::new));

    public static final SavedDataType<RecoveryLedger> TYPE = SavedDataCompat.type(
            ResourceLocation.fromNamespaceAndPath("nerocompanion", "recovery_ledger"),
            RecoveryLedger::new, CODEC);

    /** Name this store is recovered under. */
    public static final String RECOVERY_NAME = "nerocompanion:recovery_ledger";

    private final RecoveryBook book;

    public RecoveryLedger() { this(java.util.List.of(), java.util.List.of()); }

    private RecoveryLedger(java.util.List<LedgerEntry> entries, java.util.List<Tomb> tombs) {
        // Insertion order follows the saved list; a duplicate id keeps its last time.
        Map<UUID, Long> tomb = new LinkedHashMap<>();
        // A tombstone without a time is stamped with the load time.
        long now = System.currentTimeMillis();
        for (Tomb t : tombs) tomb.put(t.id(), t.at() > 0L ? t.at() : now);
        this.book = new RecoveryBook(entries, tomb);
        // The hook is attached after the book is built from saved data; later changes reported
        // through onChange set the data dirty.
        this.book.onChange(this::setDirty);
    }

    public static RecoveryLedger get(MinecraftServer server) {
        // Stored in overworld data, so there is one ledger per server.
        return SavedDataRecovery.get(server.overworld(), TYPE, RecoveryLedger::new, RECOVERY_NAME);
    }

    /** The live book; its changes mark the ledger dirty. */
    public static RecoveryBook book(MinecraftServer server) {
        // Returns the shared book, not a copy.
        return get(server).book;
    }

    public RecoveryBook bookView() {
        return book;
    }
}
