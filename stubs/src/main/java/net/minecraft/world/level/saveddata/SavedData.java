// Stand-in for Minecraft's SavedData (net.minecraft.world.level.saveddata): world data that is written when marked
// dirty. Written from the project's calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {

    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
