package za.co.weldedor.nerocompanion.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The widget sheet.
 *
 * Texture draws against a single 256x256 sheet: 1:1 region blits,
 * tinted blits, three-slices and nine-slices.
 */
public final class Sheet {

    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("nerocompanion",
        "textures/gui/companion_widgets.png");

    /** Total texture size. */
    public static final int SIZE = 256;

    /** Default tint: pass-through. */
    public static final int WHITE = 0xFFFFFFFF;

    private Sheet() {}

    /**
     * Draws a region 1:1. {@code u,v} are the region's top-left in the
     * sheet; {@code w,h} are both its display size and its source size,
     * so nothing is scaled.
     */
    public static void blit(GuiGraphicsExtractor g, int x, int y, int u, int v, int w, int h) {
        // w and h serve as both display size and source size, so the region draws 1:1.
        blit(g, x, y, w, h, u, v, w, h, WHITE);
    }

    /** Same as {@link #blit(GuiGraphicsExtractor, int, int, int, int, int, int)} but tinted by an ARGB color. */
    public static void tinted(GuiGraphicsExtractor g, int x, int y, int u, int v, int w, int h, int argb) {
        blit(g, x, y, w, h, u, v, w, h, argb);
    }

    /**
     * The low-level blit. {@code width,height} is the display size and
     * {@code srcW,srcH} the region rectangle on the sheet; the draw is
     * 1:1 whenever the two match and stretches only when they differ.
     */
    public static void blit(GuiGraphicsExtractor g, int x, int y, int width, int height,
                             int u, int v, int srcW, int srcH, int argb) {
        // Non-positive sizes draw nothing. If totalW is below 2 * capW, threeSlice skips its
        // middle this way while both caps still draw.
        if (width <= 0 || height <= 0) return;
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, u, v, width, height,
            srcW, srcH, SIZE, SIZE, argb);
    }

    /**
     * Draws a horizontal three-slice: left-cap, stretched middle, right-cap.
     */
    public static void threeSlice(GuiGraphicsExtractor g, int x, int y, int totalW,
                                   int u, int v, int srcW, int h, int capW) {
        // Left cap.
        blit(g, x, y, capW, h, u, v, capW, h, WHITE);
        // Middle stretch.
        blit(g, x + capW, y, totalW - 2 * capW, h,
            u + capW, v, srcW - 2 * capW, h, WHITE);
        // Right cap.
        blit(g, x + totalW - capW, y, capW, h,
            u + srcW - capW, v, capW, h, WHITE);
    }

    /** Draws a 16x16 nine-slice cell with a {@code corner} px border. */
    public static void nine(GuiGraphicsExtractor g, int x, int y, int w, int h, int u, int v, int corner) {
        int c = corner;
        // m is the middle span of the 16px source cell. With corner 4, m is 8; drawn at w = 40,
        // the inner width iw is 32, so 8 source px stretch to 32.
        int m = 16 - 2 * c;
        // If w or h is below 2 * c, iw or ih is negative and the middle pieces are skipped by the
        // blit guard.
        int iw = w - 2 * c, ih = h - 2 * c;
        // Top row.
        blit(g, x, y, c, c, u, v, c, c, WHITE);
        blit(g, x + c, y, iw, c, u + c, v, m, c, WHITE);
        // Right edge pieces read from the last c columns of the cell, at u + 16 - c.
        blit(g, x + w - c, y, c, c, u + 16 - c, v, c, c, WHITE);
        // Middle row.
        blit(g, x, y + c, c, ih, u, v + c, c, m, WHITE);
        // The centre stretches in both directions; edges stretch only along their length.
        blit(g, x + c, y + c, iw, ih, u + c, v + c, m, m, WHITE);
        blit(g, x + w - c, y + c, c, ih, u + 16 - c, v + c, c, m, WHITE);
        // Bottom row.
        blit(g, x, y + h - c, c, c, u, v + 16 - c, c, c, WHITE);
        blit(g, x + c, y + h - c, iw, c, u + c, v + 16 - c, m, c, WHITE);
        blit(g, x + w - c, y + h - c, c, c, u + 16 - c, v + 16 - c, c, c, WHITE);
    }
}
