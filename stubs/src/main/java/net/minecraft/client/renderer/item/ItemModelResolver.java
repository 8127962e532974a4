// Stand-in for Minecraft's ItemModelResolver (net.minecraft.client.renderer.item): fills an item render state for a
// stack. There are no item models here, so the state only remembers the display context. Written from the project's
// calls.
package net.minecraft.client.renderer.item;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 @Nullable Level level, @Nullable LivingEntity owner, int seed) {
        state.displayContext = context;
    }
}
