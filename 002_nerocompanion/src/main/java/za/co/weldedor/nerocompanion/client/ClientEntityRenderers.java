package za.co.weldedor.nerocompanion.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import za.co.weldedor.nerocompanion.registry.ModEntities;

/**
 * The companion entity renderers, shared by both loaders. Each companion gets a
 * {@link CompanionRenderer} with its model name and scale.
 */
public final class ClientEntityRenderers {

    /** Something that can attach an entity renderer. */
    public interface Sink {
        <E extends Entity> void register(EntityType<? extends E> type,
                                         EntityRendererProvider<E> provider);
    }

    private ClientEntityRenderers() {
    }

    /**
     * The string names the model and the float is its render scale: 0.30 for the drones and
     * scrapling, 0.40 for the repair bot, 0.50 for the other bots. Entity types are resolved with
     * get() when this runs, not when the class loads.
     */
    public static void registerAll(Sink sink) {
        sink.register(ModEntities.PERSONAL_DRONE.get(),
                c -> new CompanionRenderer(c, "personal_drone", 0.30f));
        sink.register(ModEntities.SCOUT_DRONE.get(),
                c -> new CompanionRenderer(c, "scout_drone", 0.30f));
        sink.register(ModEntities.MINING_BOT.get(),
                c -> new CompanionRenderer(c, "mining_bot", 0.50f));
        sink.register(ModEntities.CARRY_BOT.get(),
                c -> new CompanionRenderer(c, "carry_bot", 0.50f));
        sink.register(ModEntities.REPAIR_BOT.get(),
                c -> new CompanionRenderer(c, "repair_bot", 0.40f));
        sink.register(ModEntities.COMBAT_BOT.get(),
                c -> new CompanionRenderer(c, "combat_bot", 0.50f));
        sink.register(ModEntities.SCRAPLING.get(),
                c -> new CompanionRenderer(c, "scrapling", 0.30f));
        // The fetch ball flies like an item, so the vanilla thrown-item renderer draws it.
        sink.register(ModEntities.FETCH_BALL.get(), ThrownItemRenderer::new);
    }
}
