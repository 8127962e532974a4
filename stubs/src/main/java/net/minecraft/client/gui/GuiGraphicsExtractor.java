// Stand-in for Minecraft's GuiGraphicsExtractor (net.minecraft.client.gui): what screens and HUD layers draw into
// for one frame. Nothing is drawn: fills, blits and items are dropped. The texts drawn and the tooltip asked for are
// kept for the frame, so a run can read what a screen shows (Minecraft.lastFrame()). Written from the project's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {

    private final int width;
    private final int height;
    private final List<String> texts = new ArrayList<>();
    private @Nullable List<String> tooltip;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        tooltip = lines.stream().map(FormattedCharSequence::plainText).toList();
    }

    /** Every text drawn this frame, in drawing order. */
    public List<String> texts() {
        return texts;
    }

    /** The tooltip lines asked for this frame, or null when none. */
    public @Nullable List<String> tooltip() {
        return tooltip;
    }
}
