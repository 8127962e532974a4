package za.co.weldedor.nerocompanion.salvage;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * What Salvage Mode has recovered and is holding for each owner, persisted in the
 * overworld's saved data.
 *
 * <p><b>This is storage.</b> It never touches an entity or a level; dropping expired
 * loot back into the world is done by {@link Salvage#dropIfExpired}. Holds are keyed by
 * the owner's UUID, and each remembers which units carry it.
 */
public final class SalvageHold extends SavedData {
    /** Warn only once about a stack that could not be saved. */
    private static final AtomicBoolean ENCODE_WARNED = new AtomicBoolean();

    /**
     * A stack codec that never fails: a stack that cannot be read decodes as empty, and
     * one that cannot be written is saved as empty, with a one-time warning.
     */
    static final Codec<ItemStack> SAFE_STACK = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Pair<ItemStack, T>> read = ItemStack.OPTIONAL_CODEC.decode(ops, input);
            // An unreadable stack becomes EMPTY, and the input is returned as the remainder.
            // fromRows filters it out, so one bad stack does not lose the whole hold.
            return read.result().isPresent() ? read : DataResult.success(Pair.of(ItemStack.EMPTY, input));
        }

        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            // Encoding can throw as well as return an error, and both cases are handled the same
            // way.
            try {
                DataResult<T> written = ItemStack.OPTIONAL_CODEC.encode(stack, ops, prefix);
                if (written.result().isPresent()) {
                    return written;
                }
            } catch (RuntimeException ignored) {
                // Falls through to the empty stack below; the same rule as the decode above.
            }
            // compareAndSet lets only the first failure log a warning. Later failures are silent.
            if (ENCODE_WARNED.compareAndSet(false, true)) {
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] a salvaged item could not be saved and was skipped");
            }
            // The list still encodes in full. The EMPTY placeholder is filtered out on the next
            // load.
            return ItemStack.OPTIONAL_CODEC.encode(ItemStack.EMPTY, ops, prefix);
        }
    };

    private record Row(List<ItemStack> items, List<UUID> holders, long expiresAt, long touchedAt) {
        /**
         * Every field is optional. A row missing expires loads with expiresAt 0, and one missing
         * touched loads with 0, which fromRows replaces.
         */
        static final Codec<Row> CODEC = RecordCodecBuilder.create(i -> i.group(
                SAFE_STACK.listOf().optionalFieldOf("items", List.of()).forGetter(Row::items),
                UUIDUtil.CODEC.listOf().optionalFieldOf("holders", List.of()).forGetter(Row::holders),
                Codec.LONG.optionalFieldOf("expires", 0L).forGetter(Row::expiresAt),
                Codec.LONG.optionalFieldOf("touched", 0L).forGetter(Row::touchedAt)
        ).apply(i, Row::new));
    }

    /** Owner UUID to row. */
    private static final Codec<SalvageHold> CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Row.CODEC).xmap(SalvageHold::fromRows, SalvageHold::toRows);

    public static final SavedDataType<SalvageHold> TYPE = SavedDataCompat.type(
            Identifier.fromNamespaceAndPath("nerocompanion", "salvage_hold"),
            SalvageHold::new, CODEC);

    /** The name {@link SavedDataRecovery} loads this data under. */
    public static final String RECOVERY_NAME = "nerocompanion:salvage_hold";

    private final HoldBook<ItemStack> book;

    public SalvageHold() {
        this(Map.of());
    }

    private SalvageHold(Map<UUID, HoldBook.Hold<ItemStack>> holds) {
        this.book = new HoldBook<>(holds);
        // Any change to the book marks the data dirty, so it is written on the next save.
        book.onChange(this::setDirty);
    }

    private static SalvageHold fromRows(Map<UUID, Row> rows) {
        Map<UUID, HoldBook.Hold<ItemStack>> holds = new HashMap<>();
        // Wall-clock milliseconds, not game ticks. Rows with no touched time count as touched at
        // load.
        long now = System.currentTimeMillis();
        rows.forEach((owner, row) -> holds.put(owner, new HoldBook.Hold<>(
                row.items().stream().filter(stack -> !stack.isEmpty()).toList(),
                Set.copyOf(row.holders()),
                row.expiresAt(),
                row.touchedAt() > 0L ? row.touchedAt() : now)));
        return new SalvageHold(holds);
    }

    private Map<UUID, Row> toRows() {
        Map<UUID, Row> rows = new HashMap<>();
        book.all().forEach((owner, hold) -> rows.put(owner, new Row(
                hold.items().stream().filter(stack -> !stack.isEmpty()).toList(),
                List.copyOf(hold.holders()),
                hold.expiresAt(),
                hold.touchedAt())));
        return rows;
    }

    /** The server's store, loaded through {@link SavedDataRecovery} with an empty hold as fallback. */
    public static SalvageHold get(MinecraftServer server) {
        // Falls back to a fresh empty store.
        return SavedDataRecovery.get(server.overworld(), TYPE, SalvageHold::new, RECOVERY_NAME);
    }

    /** The live book behind the store. */
    public static HoldBook<ItemStack> book(MinecraftServer server) {
        return get(server).book;
    }
}
