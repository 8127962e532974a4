// Stand-in for Minecraft's Renderable (net.minecraft.client.gui.components): something a screen draws each frame.
// Written from the project's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface Renderable {

    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
