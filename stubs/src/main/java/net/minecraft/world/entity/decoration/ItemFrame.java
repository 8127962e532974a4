// Stand-in for Minecraft's ItemFrame (net.minecraft.world.entity.decoration): a frame hung on a block face, showing
// an item. Written from the project's calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {

    public static final EntityType<ItemFrame> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("item_frame")),
            EntityType.Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("item_frame"))));

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    /**
     * The facing argument is ignored here, unlike Minecraft, which turns the frame to that block
     * face.
     */
    public ItemFrame(Level level, BlockPos pos, Direction facing) {
        super(TYPE, level);
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /**
     * The stack is thrown away in this stub, while Minecraft's frame stores it and shows it.
     */
    public void setItem(ItemStack stack) {
    }
}
