package za.co.weldedor.nerocompanion.mining;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.job.CompanionJob;

/**
 * Persistent progress of one mining task: a cursor through {@link MineArea}
 * plus counts of mined and skipped blocks, serialized through {@link #CODEC}.
 */
public record MineJob(Identifier dimension, MineArea area, int cursor, int mined,
                      int skipped) implements CompanionJob {

    /** The id this job persists under. */
    public static final Identifier TYPE = Identifier.fromNamespaceAndPath(
            "nerocompanion", "mine_job");

    /**
     * Missing counts decode as 0. The area itself is required.
     */
    public static final Codec<MineJob> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(MineJob::dimension),
            MineArea.CODEC.fieldOf("area").forGetter(MineJob::area),
            Codec.INT.optionalFieldOf("cursor", 0).forGetter(MineJob::cursor),
            Codec.INT.optionalFieldOf("mined", 0).forGetter(MineJob::mined),
            Codec.INT.optionalFieldOf("skipped", 0).forGetter(MineJob::skipped)
    ).apply(i, MineJob::new));

    public MineJob {
        // The cursor is clamped to 0..volume, and volume itself means finished.
        cursor = Math.max(0, Math.min(cursor, area.volume()));
        mined = Math.max(0, mined);
        skipped = Math.max(0, skipped);
    }

    /** Job at position 0 of {@code area}. */
    public static MineJob start(Identifier dimension, MineArea area) {
        return new MineJob(dimension, area, 0, 0, 0);
    }

    @Override
    public Identifier jobType() {
        return TYPE;
    }

    public boolean finished() {
        // >= so a cursor clamped to volume counts as done.
        return cursor >= area.volume();
    }

    /** The block at the cursor (meaningless once {@link #finished()}). */
    public BlockPos current() {
        return area.at(cursor);
    }

    /** Advance past the current block, counting it as skipped. */
    public MineJob skip() {
        return new MineJob(dimension, area, cursor + 1, mined, skipped + 1);
    }

    /** Advance without counting the block as mined or skipped. */
    public MineJob pass() {
        // Because passes count neither way, mined plus skipped can be less than the cursor.
        return new MineJob(dimension, area, cursor + 1, mined, skipped);
    }

    /** Advance, counting the current block as mined. */
    public MineJob broke() {
        return new MineJob(dimension, area, cursor + 1, mined + 1, skipped);
    }
}
