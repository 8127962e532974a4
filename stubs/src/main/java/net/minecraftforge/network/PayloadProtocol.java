// Stand-in for Forge's PayloadProtocol (net.minecraftforge.network): a payload channel being built, whose payloads
// (subtypes of BASE) are written to buffers of type B; payloads are added per connection phase (the play phase
// here). Written from the project's calls.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadProtocol<B extends FriendlyByteBuf, BASE extends CustomPacketPayload> {

    private final Identifier name;
    private final int protocolVersion;

    PayloadProtocol(Identifier name, int protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    /** The payloads of the play phase. */
    public PayloadFlow<B, BASE> play() {
        return new PayloadFlow<>(name, protocolVersion);
    }
}
