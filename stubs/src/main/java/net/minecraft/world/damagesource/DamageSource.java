// Stand-in for Minecraft's DamageSource (net.minecraft.world.damagesource): one hit: its kind and who dealt it.
// Written from the project's calls.
package net.minecraft.world.damagesource;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {

    private final ResourceKey<DamageType> type;
    private final @Nullable Entity attacker;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type == key;
    }

    public boolean is(TagKey<DamageType> tag) {
        return tag.contains(type.identifier());
    }

    /**
     * The stub keeps no separate direct entity, unlike Minecraft.
     */
    public @Nullable Entity getEntity() {
        return attacker;
    }
}
