// Stand-in for Minecraft's LockCode (net.minecraft.world): a container lock; an item stack named after the key
// opens it. Written from the project's calls.
package net.minecraft.world;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

public record LockCode(String key) {

    public static final LockCode NO_LOCK = new LockCode("");
    public static final Codec<LockCode> CODEC = Codec.STRING.xmap(LockCode::new, LockCode::key);

    /** No lock opens for anything; a lock opens for a non-empty stack whose shown name is the key. */
    public boolean unlocksWith(ItemStack stack) {
        return key.isEmpty() || !stack.isEmpty() && key.equals(stack.getHoverName().getString());
    }
}
