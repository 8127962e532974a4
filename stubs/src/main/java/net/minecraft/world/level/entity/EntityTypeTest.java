// Stand-in for Minecraft's EntityTypeTest (net.minecraft.world.level.entity): picks entities of one class.
// Written from the project's calls.
package net.minecraft.world.level.entity;

import org.jetbrains.annotations.Nullable;

public interface EntityTypeTest<B, T extends B> {

    @Nullable T tryCast(B entity);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return entity -> type.isInstance(entity) ? type.cast(entity) : null;
    }
}
