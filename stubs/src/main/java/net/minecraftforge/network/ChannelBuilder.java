// Stand-in for Forge's ChannelBuilder (net.minecraftforge.network): starts a named channel with its protocol version.
// Written from the project's calls.
package net.minecraftforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ChannelBuilder {

    private final Identifier name;
    private int protocolVersion;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.protocolVersion = version;
        return this;
    }

    /** A channel of custom payloads, each registered with its type, stream codec and handler. */
    public PayloadProtocol<RegistryFriendlyByteBuf, CustomPacketPayload> payloadChannel() {
        return new PayloadProtocol<>(name, protocolVersion);
    }
}
