// Stand-in for Minecraft's DamageTypeTags (net.minecraft.tags): vanilla damage type tags. Written from the
// project's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

/**
 * Declares four of the vanilla damage type tags; Minecraft's class has many more.
 */
public final class DamageTypeTags {

    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<DamageType> IS_DROWNING = create("is_drowning");
    public static final TagKey<DamageType> IS_FALL = create("is_fall");
    public static final TagKey<DamageType> IS_FIRE = create("is_fire");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
