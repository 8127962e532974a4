// Stand-in for Minecraft's TextFilter (net.minecraft.server.network): the server's chat filter. No filter service is
// configured here, so text passes unfiltered, as on a server without one. Written from the project's calls.
package net.minecraft.server.network;

import java.util.concurrent.CompletableFuture;

public interface TextFilter {

    TextFilter DUMMY = text -> CompletableFuture.completedFuture(FilteredText.passThrough(text));

    CompletableFuture<FilteredText> processStreamMessage(String text);
}
