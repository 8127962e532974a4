package za.co.weldedor.nerocompanion.client.render.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Source-compatible bridge to immediate item rendering. */
public class ItemStackRenderState {
    /**
     * An empty default means submit draws nothing until update supplies a stack.
     */
    private ItemStack stack = ItemStack.EMPTY;
    private ItemDisplayContext context = ItemDisplayContext.FIXED;
    /**
     * Null until the first update; renderStatic then receives a null level.
     */
    private Level level;
    private int seed;

    /** Update the item state to render with the legacy item renderer. */
    public void update(ItemStack stack, ItemDisplayContext context, Level level, int seed) {
        this.stack = stack;
        this.context = context;
        this.level = level;
        this.seed = seed;
    }

    /** Submit the item immediately; the outline color is ignored. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        // Skipping empty stacks avoids a render call for nothing.
        if (stack.isEmpty()) return;
        Minecraft.getInstance().getItemRenderer()
                .renderStatic(stack, context, light, overlay, poseStack, collector.buffers(), level, seed);
    }
}
