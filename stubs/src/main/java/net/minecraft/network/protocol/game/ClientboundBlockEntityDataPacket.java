// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (net.minecraft.network.protocol.game): a block entity's
// update tag sent to clients. Written from the project's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag)
        implements Packet<ClientGamePacketListener> {

    /** The packet for {@code blockEntity}, carrying its update tag. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // Uses the fixed RegistryAccess.INSTANCE, where Minecraft passes the registries of the
        // block entity's level.
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType(),
                blockEntity.getUpdateTag(RegistryAccess.INSTANCE));
    }
}
