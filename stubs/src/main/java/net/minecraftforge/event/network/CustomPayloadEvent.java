// Stand-in for Forge's CustomPayloadEvent (net.minecraftforge.event.network): a payload arriving on a channel; its
// Context is what a channel handler gets besides the payload. Written from the project's calls.
package net.minecraftforge.event.network;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {

    private CustomPayloadEvent() {
    }

    /** Where an arriving payload came from. */
    public static final class Context {
        private final @Nullable ServerPlayer sender;
        private boolean packetHandled;

        public Context(@Nullable ServerPlayer sender) {
            this.sender = sender;
        }

        /** On the server, the player whose client sent the payload; null on the client. */
        public @Nullable ServerPlayer getSender() {
            return sender;
        }

        /** Runs {@code work} on the game thread: the stand-in delivers on that thread, so now. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /** Marks the payload as taken care of (nothing else would handle it here). */
        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }
    }
}
