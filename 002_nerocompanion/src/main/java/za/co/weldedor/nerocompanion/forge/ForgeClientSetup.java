/*
 * Wires up the client side by adding listeners in init. Nothing else runs until Forge fires each
 * event. Renderers, key mappings, particle providers, the HUD layer and client commands are handed
 * over when their events fire. The client tick and logout listeners keep running for the whole
 * session. Menu screens are bound later, as queued work from the mod-bus client setup event.
 * Entity renderers pass through an adapter, so ClientEntityRenderers never touches the Forge
 * event.
 */
package za.co.weldedor.nerocompanion.forge;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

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
import za.co.weldedor.nerocompanion.menu.BayMenu;
import za.co.weldedor.nerocompanion.menu.CompanionMenu;
import za.co.weldedor.nerocompanion.registry.ModBlockEntities;
import za.co.weldedor.nerocompanion.registry.ModMenuTypes;

/**
 * Forge client registrations: entity and block entity renderers, menu screens, the HUD
 * overlay, key mappings, client ticks, particles and client commands.
 *
 * <p>Reached only from {@code NeroCompanionForge}, which gates the call behind
 * {@code FMLEnvironment.dist == Dist.CLIENT}. {@link CompanionClient#init()} runs first,
 * before any of the listeners below are registered.
 */
public final class ForgeClientSetup {

    // Added as its own overlay layer; the identifier must be unique among overlay layers.
    private static final Identifier HUD =
            Identifier.fromNamespaceAndPath("nerocompanion", "companion_hud");

    /**
     * Holds static setup methods only and is never instantiated.
     */
    private ForgeClientSetup() {
    }

    /**
     * Binds each menu type to the screen that is built when that menu opens on this client. Runs
     * only as queued work from the client setup event.
     */
    private static void screens() {
        MenuScreens.register(ModMenuTypes.COMPANION.get(),
                (CompanionMenu menu, net.minecraft.world.entity.player.Inventory inv,
                        net.minecraft.network.chat.Component title) ->
                        new CompanionScreen(menu, inv, title));
        MenuScreens.register(ModMenuTypes.BAY.get(),
                (BayMenu menu, net.minecraft.world.entity.player.Inventory inv,
                        net.minecraft.network.chat.Component title) ->
                        new CompanionBayScreen(menu, inv, title));
    }

    /**
     * {@code modBus} is {@code FMLJavaModLoadingContext.getModBusGroup()}, handed in at the
     * loader entry point.
     */
    public static void init(BusGroup modBus) {
        CompanionClient.init();
        // Renderer registration listens on the event's own static bus. The client setup event
        // below is looked up on the mod bus passed in instead.
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(ForgeClientSetup::onRegisterRenderers);
        // enqueueWork defers screens() to the main thread rather than running it during the
        // event's parallel dispatch.
        FMLClientSetupEvent.getBus(modBus).addListener(event ->
                event.enqueueWork(ForgeClientSetup::screens));
        // The layer callback ignores the tick counter, so CompanionHud draws from the graphics
        // context alone each time the layer renders.
        AddGuiOverlayLayersEvent.BUS.addListener(event ->
                event.getLayeredDraw().add(HUD, (graphics, tickCounter) -> CompanionHud.render(graphics)));

        // Every mapping in ClientKeys.all() is registered here. A mapping left out of that
        // collection gets no key binding.
        RegisterKeyMappingsEvent.BUS.addListener(event ->
                ClientKeys.all().forEach(event::register));

        // Post fires once the game's own work for each client tick is done.
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> CompanionClient.tick());
        // Calls ClientState.clear() each time the local player logs out of a server.
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(event -> ClientState.clear());

        RegisterParticleProvidersEvent.BUS.addListener(ForgeClientSetup::particles);

        RegisterClientCommandsEvent.BUS.addListener(event ->
                GalleryCaptureHarness.registerClientCommands(event.getDispatcher()));
    }

    private static void particles(RegisterParticleProvidersEvent event) {
        // registerAll supplies each particle type with its factory. factory::apply adapts that
        // factory to the sprite-set provider shape Forge expects.
        CompanionParticles.registerAll((type, factory) ->
                event.registerSpriteSet(type, factory::apply));
    }

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // An anonymous class is needed because Sink.register is a generic method, and a lambda
        // cannot implement one.
        ClientEntityRenderers.registerAll(new ClientEntityRenderers.Sink() {
            @Override
            public <E extends Entity> void register(EntityType<? extends E> type,
                                                    EntityRendererProvider<E> provider) {
                // The shared E keeps each entity type paired with a provider for the same entity
                // class when it is forwarded to Forge.
                event.registerEntityRenderer(type, provider);
            }
        });
        // The provider context is not used by these two renderers.
        event.registerBlockEntityRenderer(ModBlockEntities.CHARGING_PAD.get(),
                ctx -> new ChargingPadRenderer());
        event.registerBlockEntityRenderer(ModBlockEntities.COMPANION_BAY.get(),
                ctx -> new CompanionBayRenderer());
    }
}
