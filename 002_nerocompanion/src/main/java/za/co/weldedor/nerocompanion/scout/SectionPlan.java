package za.co.weldedor.nerocompanion.scout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pure section planner: every 16³ section whose axis-aligned box intersects the
 * spherical bubble, nearest the centre first. Free of Minecraft classes, so the
 * same inputs always give the same order and the scan is unit-testable.
 *
 * <p>Immutable apart from the resumable scan cursor: the set of sections is fixed
 * per bubble.
 */
public final class SectionPlan {
    /** One grid-aligned 16³ section position and its squared distance from the centre. */
    public record Section(int sx, int sy, int sz, double distanceSq) {}

    private final List<Section> sections;
    private int next;

    /**
     * Converted to double before squaring so a large radius cannot overflow int; a radius of 50000
     * squares to 2.5e9.
     */
    public SectionPlan(int centerX, int centerY, int centerZ, int radius) {
        double r2 = (double) radius * radius;
        List<Section> list = new ArrayList<>();
        // The >> 4 shift floors negative coordinates too, so block -1 falls in section -1; integer
        // division by 16 would give section 0.
        for (int sx = (centerX - radius) >> 4; sx <= (centerX + radius) >> 4; sx++) {
            for (int sy = (centerY - radius) >> 4; sy <= (centerY + radius) >> 4; sy++) {
                for (int sz = (centerZ - radius) >> 4; sz <= (centerZ + radius) >> 4; sz++) {
                    // Skip sections entirely outside the spherical bubble; partial
                    // overlap stays in.
                    double dx = axis(centerX, sx << 4);
                    double dy = axis(centerY, sy << 4);
                    double dz = axis(centerZ, sz << 4);
                    double d2 = dx * dx + dy * dy + dz * dz;
                    // A section whose box only touches the sphere's surface is kept.
                    if (d2 <= r2) list.add(new Section(sx, sy, sz, d2));
                }
            }
        }
        // Nearest-the-centre first.
        list.sort(Comparator.comparingDouble(Section::distanceSq));
        // The list is unmodifiable, so all() and the views from nextSlice() can share it without
        // copying.
        this.sections = List.copyOf(list);
    }

    /** Distance from a centre coordinate to a section's 16-wide axis extent (0 inside). */
    private static double axis(int c, int sectionCoord) {
        // This is the gap from the centre to the nearest block of the section on one axis. For
        // example, centre 40 and section 1 (blocks 16 to 31) give 40 - 31 = 9.
        if (c < sectionCoord) return sectionCoord - c;
        if (c > sectionCoord + 15) return c - (sectionCoord + 15);
        return 0;
    }

    /** Every section, nearest-the-centre first. */
    public List<Section> all() { return sections; }

    /** The next slice of up to {@code max} sections and advance the resumable cursor. */
    public List<Section> nextSlice(int max) {
        // A negative max gives an empty slice and leaves the cursor where it is.
        int end = Math.min(sections.size(), next + Math.max(0, max));
        List<Section> slice = sections.subList(next, end);
        next = end;
        return slice;
    }

    /**
     * An empty plan is done before any slice is taken.
     */
    public boolean done() { return next >= sections.size(); }
}
