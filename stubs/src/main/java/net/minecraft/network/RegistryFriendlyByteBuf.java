// Stand-in for Minecraft's RegistryFriendlyByteBuf (net.minecraft.network): a FriendlyByteBuf for payloads that may
// name registry entries. Written from the project's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Takes no RegistryAccess, unlike Minecraft's constructor.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
