// Stand-in for Minecraft's AdvancementProgress (net.minecraft.advancements): whether a player completed an
// advancement. Written from the project's calls.
package net.minecraft.advancements;

public class AdvancementProgress {

    /**
     * Never set, so isDone is always false here.
     */
    private boolean done;

    public boolean isDone() {
        return done;
    }
}
