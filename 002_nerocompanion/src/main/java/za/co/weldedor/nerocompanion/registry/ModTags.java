/*
 * Declares two tag keys in the nerocompanion namespace, one over blocks and one over entity types.
 * A key only names a tag, and its members come from data-pack tag files.
 */
package za.co.weldedor.nerocompanion.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class ModTags {

    public static final TagKey<Block> UNMINEABLE =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("nerocompanion", "unmineable"));

    public static final TagKey<EntityType<?>> PROTECTED_MOBS =
            TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("nerocompanion", "protected_mobs"));

    private ModTags() {}
}
