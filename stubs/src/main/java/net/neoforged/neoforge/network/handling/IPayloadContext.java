// Stand-in for NeoForge's IPayloadContext (net.neoforged.neoforge.network.handling): where an arriving payload came
// from. Handlers run on the game thread, so work asked to be queued runs at once. Written from the project's calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    /** On the server, the player whose client sent the payload; on the client, the player it was sent to. */
    Player player();

    /** Runs {@code task} on the game thread: here, now. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
