// Stand-in for Forge's ParallelDispatchEvent (net.minecraftforge.fml.event.lifecycle): a setup event whose
// listeners may queue work for the main thread; the stand-in loader runs on that thread, so queued work runs at once.
// Written from the project's calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

public abstract class ParallelDispatchEvent {

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
