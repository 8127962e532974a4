// Stand-in for Forge's NetworkRegistry (net.minecraftforge.network): networking state shared by the channels here,
// which is which server player the in-process client plays as (set by the client stand-in; null while there is no
// client). Written from the project's calls.
package net.minecraftforge.network;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkRegistry {

    private static volatile Supplier<@Nullable ServerPlayer> clientPlayer = () -> null;

    private NetworkRegistry() {
    }

    /** The in-process client's own server player (null while it has none); set by the client stand-in. */
    public static void setClientPlayer(Supplier<@Nullable ServerPlayer> player) {
        clientPlayer = Objects.requireNonNull(player, "player");
    }

    static @Nullable ServerPlayer clientPlayer() {
        return clientPlayer.get();
    }
}
