/*
 * Sets up the client side by hanging listeners on two buses: the mod event bus carries one-time
 * registration events (screens, GUI layer, key mappings, particle providers, renderers), while the
 * NeoForge game bus carries runtime events (client ticks, client command registration, logout).
 * Apart from the immediate CompanionClient.init call, nothing is registered when init runs; each
 * piece is handed over only when its event is posted. The class holds no state of its own and only
 * routes events to the client classes it imports.
 */
package za.co.weldedor.nerocompanion.neoforge;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

import za.co.weldedor.nerocompanion.client.ClientEntityRenderers;
import za.co.weldedor.nerocompanion.client.ClientKeys;
import za.co.weldedor.nerocompanion.client.ClientState;
import za.co.weldedor.nerocompanion.client.CompanionClient;
import za.co.weldedor.nerocompanion.client.GalleryCaptureHarness;
import za.co.weldedor.nerocompanion.client.hud.CompanionHud;
import za.co.weldedor.nerocompanion.client.particle.CompanionParticles;
import za.co.weldedor.nerocompanion.client.render.ChargingPadRenderer;
import za.co.weldedor.nerocompanion.client.render.CompanionBayRenderer;
import za.co.weldedor.nerocompanion.client.screen.CompanionBayScreen;
import za.co.weldedor.nerocompanion.client.screen.CompanionScreen;
import za.co.weldedor.nerocompanion.registry.ModBlockEntities;
import za.co.weldedor.nerocompanion.registry.ModMenuTypes;

/**
 * Client-only wiring: entity and block-entity renderers, menu screens, key mappings, the HUD layer, particle
 * providers and client commands. Touches {@code net.minecraft.client.*}, so it is only invoked from
 * {@code NeroCompanionNeoForge} on the client dist.
 */
public final class NeoForgeClientSetup {

    private NeoForgeClientSetup() {
    }

    /**
     * Called from the mod constructor, so every listener is attached before the mod bus posts its
     * registration events.
     */
    public static void init(IEventBus modEventBus) {
        // Runs right away, unlike the rest of this method, whose work waits until each event is
        // dispatched.
        CompanionClient.init();
        // Entity and block-entity renderers share one registration event, so they are handled
        // together in a named method below.
        modEventBus.addListener(NeoForgeClientSetup::onRegisterEntityRenderers);

        // Companion screen and the bay screen.
        modEventBus.addListener((RegisterMenuScreensEvent event) -> {
            // Each menu type gets a factory that passes the menu, player inventory and title
            // straight into the matching screen constructor.
            event.register(ModMenuTypes.COMPANION.get(), (menu, inv, title) -> new CompanionScreen(menu, inv, title));
            event.register(ModMenuTypes.BAY.get(), (menu, inv, title) -> new CompanionBayScreen(menu, inv, title));
        });

        // The companion HUD, drawn above all other layers.
        modEventBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAboveAll(
                        Identifier.fromNamespaceAndPath("nerocompanion", "companion_hud"),
                        (graphics, deltaTracker) -> CompanionHud.render(graphics)));

        // Configurable keybinds.
        modEventBus.addListener((RegisterKeyMappingsEvent event) ->
                ClientKeys.all().forEach(event::register));

        // The client tick event belongs to the game bus rather than the mod bus, and the Post
        // phase runs the companion tick after each client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) ->
                CompanionClient.tick());

        // Particle providers backed by sprite sets.
        modEventBus
                .addListener((RegisterParticleProvidersEvent event) -> CompanionParticles.registerAll(
                        (particleType, provider) -> event.registerSpriteSet(
                                (ParticleType) particleType, provider::apply)));

        // Client commands of the gallery capture harness.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
                GalleryCaptureHarness.registerClientCommands(event.getDispatcher()));

        // Client state must not carry over to the next server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
                ClientState.clear());
    }

    /**
     * Gets both entity renderers, through the shared ClientEntityRenderers list, and the two
     * block-entity renderers registered here.
     */
    private static void onRegisterEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // An anonymous class is needed because Sink.register is a generic method, and a Java
        // lambda cannot implement a generic method.
        ClientEntityRenderers.registerAll(new ClientEntityRenderers.Sink() {
            @Override
            public <E extends Entity> void register(
                    EntityType<? extends E> type,
                    EntityRendererProvider<E> provider) {
                // The shared type variable E ties each provider to an entity type it can render,
                // so the pair passes to NeoForge without a cast.
                event.registerEntityRenderer(type, provider);
            }
        });
        // The renderer context is ignored; each renderer is built without arguments whenever the
        // provider is called.
        event.registerBlockEntityRenderer(ModBlockEntities.CHARGING_PAD.get(),
                ctx -> new ChargingPadRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.COMPANION_BAY.get(),
                ctx -> new CompanionBayRenderer());
    }

}
