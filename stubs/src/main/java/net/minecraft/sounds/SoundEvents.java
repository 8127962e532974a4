// Stand-in for Minecraft's SoundEvents (net.minecraft.sounds): the vanilla sounds the project names, registered
// when this class loads. Written from the project's calls.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {

    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
