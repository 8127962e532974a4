// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): the game server. Written from the project's calls.
package net.minecraft.server;

import net.minecraft.server.packs.resources.ResourceManager;

public class MinecraftServer {

    private final ResourceManager resources = new ResourceManager(MinecraftServer.class.getClassLoader());

    public ResourceManager getResourceManager() {
        return resources;
    }
}
