// Stand-in for Forge's PacketDistributor (net.minecraftforge.network): where a channel sends a payload: to one
// player's client (PLAYER.with(player)) or, from the client, to the server (SERVER.noArg()).
// Written from the project's calls.
package net.minecraftforge.network;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {

    /**
     * Only two targets exist here; Forge also has ALL, DIMENSION, NEAR and tracking ones.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(false);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(true);

    private final boolean toServer;

    private PacketDistributor(boolean toServer) {
        this.toServer = toServer;
    }

    public PacketTarget with(T target) {
        return new PacketTarget(toServer, toServer ? null : (ServerPlayer) Objects.requireNonNull(target, "target"));
    }

    public PacketTarget noArg() {
        if (!toServer) {
            throw new IllegalStateException("Sending to a player needs the player: use with(player)");
        }
        return new PacketTarget(true, null);
    }

    /** A chosen destination. */
    public static final class PacketTarget {
        private final boolean toServer;
        private final @Nullable ServerPlayer player;

        private PacketTarget(boolean toServer, @Nullable ServerPlayer player) {
            this.toServer = toServer;
            this.player = player;
        }

        boolean toServer() {
            return toServer;
        }

        @Nullable ServerPlayer player() {
            return player;
        }
    }
}
