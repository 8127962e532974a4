// Stand-in for Minecraft's CustomPacketPayload (net.minecraft.network.protocol.common.custom): a mod's own packet,
// known by its type id. Written from the project's calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** The id a payload is registered and sent under. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
