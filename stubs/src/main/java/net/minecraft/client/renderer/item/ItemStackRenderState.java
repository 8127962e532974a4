// Stand-in for Minecraft's ItemStackRenderState (net.minecraft.client.renderer.item): the item a renderer will draw
// (as nothing) this frame, as resolved by the ItemModelResolver. Written from the project's calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemStackRenderState {

    ItemDisplayContext displayContext = ItemDisplayContext.FIXED;

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}
