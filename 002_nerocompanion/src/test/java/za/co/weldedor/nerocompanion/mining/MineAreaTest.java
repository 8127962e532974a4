/*
 * Checks how MineArea is built from two corners with a size cap, that its index walk covers the
 * box once from the top layer down, and how MineArea and MineJob store and advance progress. A
 * MineArea is built from its minimum corner and its block counts along x, y and z.
 */
package za.co.weldedor.nerocompanion.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class MineAreaTest {

    @Test
    void boxBetweenCornersIsClampedFromTheFirstCorner() {
        BlockPos first = new BlockPos(10, 64, 10);
        // The corners span 3 × 5 × 1 blocks, under the cap of 16, so the minimum corner becomes
        // the origin.
        assertEquals(new MineArea(new BlockPos(8, 60, 10), 3, 5, 1),
                MineArea.of(first, new BlockPos(8, 60, 10), 16));
        // With a cap of 4 the area grows from the first corner toward the second, four blocks
        // along each axis: x from 10 to 13, y from 64 down to 61, and z from 10 down to 7.
        assertEquals(new MineArea(new BlockPos(10, 61, 7), 4, 4, 4),
                MineArea.of(first, new BlockPos(30, 40, -20), 4));
        assertEquals(MineArea.of(first, first, 1), new MineArea(first, 1, 1, 1));

        // A span of exactly 4 on every axis is not clamped; needing 5 on any single axis (x 14, y
        // 60 or z 6) is.
        assertFalse(MineArea.wouldClamp(first, new BlockPos(13, 61, 7), 4));
        assertTrue(MineArea.wouldClamp(first, new BlockPos(14, 64, 10), 4));
        assertTrue(MineArea.wouldClamp(first, new BlockPos(10, 60, 10), 4));
        assertTrue(MineArea.wouldClamp(first, new BlockPos(10, 64, 6), 4));
    }

    @Test
    void everyBlockIsVisitedOnceTopLayerFirst() {
        MineArea area = new MineArea(new BlockPos(-2, 5, 3), 3, 4, 2);
        // 3 × 4 × 2 = 24 blocks.
        assertEquals(24, area.volume());
        Set<BlockPos> seen = new HashSet<>();
        int lastY = Integer.MAX_VALUE;
        for (int i = 0; i < area.volume(); i++) {
            BlockPos pos = area.at(i);
            assertTrue(seen.add(pos), "visited twice: " + pos);
            assertTrue(pos.getY() <= lastY, "went back up at " + i);
            lastY = pos.getY();
        }
        Set<BlockPos> box = new HashSet<>();
        // betweenClosed includes both ends, so the box runs from the origin to the origin plus
        // each size minus one: (0, 8, 4).
        BlockPos.betweenClosed(new BlockPos(-2, 5, 3), new BlockPos(0, 8, 4)).forEach(box::add);
        assertEquals(box, seen);
        // Index 0 is the lowest x and z on the top layer (5 + 4 − 1 = 8); the last index is the
        // highest x and z on the bottom layer.
        assertEquals(new BlockPos(-2, 8, 3), area.at(0));
        assertEquals(new BlockPos(0, 5, 4), area.at(23));
    }

    @Test
    void jobAndAreaRoundTripThroughNbtWithinTheirBounds() {
        MineArea area = new MineArea(new BlockPos(-100, -60, 2_000), 16, 3, 1);
        MineJob job = new MineJob(Identifier.withDefaultNamespace("overworld"), area, 17, 9, 8);
        Tag tag = MineJob.CODEC.encodeStart(NbtOps.INSTANCE, job).getOrThrow();
        assertEquals(job, MineJob.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow());

        CompoundTag areaTag = ((CompoundTag) tag).getCompoundOrEmpty("area");
        // Setting the area's x entry to 17 makes the job codec fail; 0 fails the area codec by
        // itself.
        areaTag.putInt("x", 17);
        assertTrue(MineJob.CODEC.parse(NbtOps.INSTANCE, tag).isError());
        areaTag.putInt("x", 0);
        assertTrue(MineArea.CODEC.parse(NbtOps.INSTANCE, areaTag).isError());
    }

    @Test
    void jobCursorCountsItsSteps() {
        MineArea area = new MineArea(BlockPos.ZERO, 2, 1, 1);
        Identifier dim = Identifier.withDefaultNamespace("overworld");
        // broke moves the cursor from 0 to 1, so current is (1, 0, 0); skip then moves it to 2,
        // the volume, which makes the job finished.
        MineJob job = MineJob.start(dim, area).broke();
        assertEquals(new BlockPos(1, 0, 0), job.current());
        job = job.skip();
        assertTrue(job.finished());
        assertEquals(new MineJob(dim, area, 2, 1, 1), job);
        // pass only advances the cursor; the other counters stay at 0.
        assertEquals(new MineJob(dim, area, 1, 0, 0), MineJob.start(dim, area).pass());
    }
}
