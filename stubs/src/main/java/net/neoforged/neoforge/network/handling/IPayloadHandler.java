// Stand-in for NeoForge's IPayloadHandler (net.neoforged.neoforge.network.handling): what runs when a payload
// arrives. Written from the project's calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {

    void handle(T payload, IPayloadContext context);
}
