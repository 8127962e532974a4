package za.co.weldedor.nerocompanion.scout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Stepped 3D ore sweep, paced by a {@link ScanCadence}: each step scans a bounded slice of sections. A mined
 * ore block leaves no entity to report its removal, so finished results are re-verified per block before
 * candidates are built, and a dropped position invalidates the cadence.
 *
 * <p>The ore-state answers are cached ({@link ScoutOres.Cache}) and the cache is cleared every
 * {@value #CACHE_RESET_TICKS} ticks (5 min).
 */
public final class OreScan {

    /** Most ore positions kept per sweep. */
    public static final int MAX_FOUND = 64;

    /** Ticks between clears of the ore-state cache. */
    private static final int CACHE_RESET_TICKS = 20 * 60 * 5;

    private final ScanCadence cadence = new ScanCadence();
    private final ScoutOres.Cache ores = new ScoutOres.Cache();

    private List<BlockPos> found = List.of();
    private boolean everFinished;

    @Nullable
    private SectionPlan plan;

    private BlockPos planCenter = BlockPos.ZERO;
    private int planRadius;
    private final List<BlockPos> building = new ArrayList<>();

    private long nextCacheReset = Long.MIN_VALUE;

    /** One bounded step of the sweep. */
    public void step(ServerLevel level, BlockPos center, int radius, long now) {
        // nextCacheReset starts at Long.MIN_VALUE, so the first step always clears; after that the
        // cache clears every 6000 ticks.
        if (now >= nextCacheReset) {
            nextCacheReset = now + CACHE_RESET_TICKS;
            ores.clear();
        }
        // Until a sweep has finished, the cadence is told the cache is invalid. The || keeps
        // dropMined from running before then; afterwards a mined ore it drops triggers a new
        // start.
        boolean invalid = !everFinished || dropMined(level);
        // A start is only considered while no plan is running. A moved center mid-sweep does not
        // restart it; the sweep finishes on the old planCenter and planRadius.
        if (plan == null && cadence.shouldStart(now, center.asLong(), radius, invalid)) {
            cadence.started(now, center.asLong(), radius);
            plan = new SectionPlan(center.getX(), center.getY(), center.getZ(), radius);
            // The immutable copy keeps later changes to a mutable center from shifting the running
            // sweep.
            planCenter = center.immutable();
            planRadius = radius;
            building.clear();
        }
        SectionPlan current = plan;
        if (current == null) {
            return;
        }
        for (SectionPlan.Section section : current.nextSlice(ScanCadence.SECTIONS_PER_STEP)) {
            // Once MAX_FOUND is reached, the rest of this slice is skipped.
            if (building.size() >= MAX_FOUND) {
                break;
            }
            scanSection(level, section);
        }
        // Reaching MAX_FOUND ends the sweep early with partial results. found is swapped
        // wholesale, so candidates never sees a half-built list.
        if (current.done() || building.size() >= MAX_FOUND) {
            found = List.copyOf(building);
            building.clear();
            plan = null;
            everFinished = true;
        }
    }

    /** The finished sweep's positions within {@code radius} of {@code center}, as ore candidates (kind 0). */
    public List<ScoutMarkSet.Candidate> candidates(BlockPos center, int radius) {
        List<ScoutMarkSet.Candidate> out = new ArrayList<>(found.size());
        // Squared in double so radius*radius cannot overflow int; the boundary is inclusive.
        double r2 = (double) radius * radius;
        for (BlockPos pos : found) {
            double d2 = pos.distSqr(center);
            if (d2 <= r2) {
                out.add(new ScoutMarkSet.Candidate(pos, 0, d2));
            }
        }
        return out;
    }

    /** Forgets the running sweep, its results and the cadence stamps. */
    public void reset() {
        cadence.reset();
        plan = null;
        found = List.of();
        building.clear();
        everFinished = false;
    }

    /** Drops found positions that are unloaded or no longer ore. Returns whether anything was removed. */
    private boolean dropMined(ServerLevel level) {
        if (found.isEmpty()) {
            return false;
        }
        List<BlockPos> kept = new ArrayList<>(found.size());
        for (BlockPos pos : found) {
            if (level.isLoaded(pos) && ores.isOre(level.getBlockState(pos))) {
                kept.add(pos);
            }
        }
        if (kept.size() == found.size()) {
            return false;
        }
        found = List.copyOf(kept);
        return true;
    }

    /** Scans one section: skips unloaded chunks, missing or air-only sections and sections whose palette
     *  holds no ore, then tests each block within the plan's sphere, stopping at {@link #MAX_FOUND}. */
    private void scanSection(ServerLevel level, SectionPlan.Section s) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(s.sx(), s.sz());
        if (chunk == null) {
            return;
        }
        // The section y shifted by 4 gives its lowest block y; section -4 starts at y -64. The
        // index can fall outside the array for sections beyond the level height, hence the bounds
        // check.
        int baseY = s.sy() << 4;
        int index = chunk.getSectionIndex(baseY);
        LevelChunkSection[] all = chunk.getSections();
        if (index < 0 || index >= all.length) {
            return;
        }
        LevelChunkSection section = all[index];
        // maybeHas tests the palette, so an ore-free section is skipped without visiting its 4096
        // blocks.
        if (section == null || section.hasOnlyAir() || !section.maybeHas(ores::isOre)) {
            return; // empty, or the palette holds no ore
        }
        BlockPos c = planCenter;
        // Uses the plan's center and radius, not the step arguments, so every slice of one sweep
        // tests the same sphere.
        int r2 = planRadius * planRadius;
        int baseX = s.sx() << 4;
        int baseZ = s.sz() << 4;
        for (int ly = 0; ly < 16; ly++) {
            // A layer whose dy alone is outside the sphere skips all 256 blocks; rows are pruned
            // the same way by dy and dz.
            int dy = baseY + ly - c.getY();
            if (dy * dy > r2) {
                continue;
            }
            for (int lz = 0; lz < 16; lz++) {
                int dz = baseZ + lz - c.getZ();
                if (dy * dy + dz * dz > r2) {
                    continue;
                }
                for (int lx = 0; lx < 16; lx++) {
                    int dx = baseX + lx - c.getX();
                    if (dx * dx + dy * dy + dz * dz > r2) {
                        continue;
                    }
                    BlockState state = section.getBlockState(lx, ly, lz);
                    if (ores.isOre(state)) {
                        building.add(new BlockPos(baseX + lx, baseY + ly, baseZ + lz));
                        if (building.size() >= MAX_FOUND) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
