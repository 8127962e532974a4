// Stand-in for Minecraft's InventoryScreen (net.minecraft.client.gui.screens.inventory): here only its helper that
// shows a living entity in a box of a screen, turned toward the mouse. The entity goes through its registered
// renderer as in the world (extract, then submit into a collector that draws nothing). Written from the project's
// calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {

    private InventoryScreen() {
    }

    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1,
                                                           int y1, int scale, float yOffset, float mouseX,
                                                           float mouseY, LivingEntity entity) {
        // The box, scale and mouse are ignored here; the game fits the entity into the box and
        // turns it toward the mouse.
        Minecraft.getInstance().getEntityRenderDispatcher().renderEntity(entity, 1.0F);
    }
}
