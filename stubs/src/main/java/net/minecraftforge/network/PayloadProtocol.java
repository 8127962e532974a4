// Stand-in for Forge's PayloadProtocol (net.minecraftforge.network): a payload channel being built; its payloads
// are added per connection phase (the play phase here). Written from the project's calls.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

public final class PayloadProtocol {

    private final Identifier name;
    private final int protocolVersion;

    PayloadProtocol(Identifier name, int protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    /** The payloads of the play phase. */
    public PayloadFlow play() {
        return new PayloadFlow(name, protocolVersion);
    }
}
