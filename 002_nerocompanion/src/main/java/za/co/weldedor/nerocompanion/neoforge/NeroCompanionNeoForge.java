package za.co.weldedor.nerocompanion.neoforge;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.budget.BudgetProbe;
import za.co.weldedor.nerocompanion.command.CompanionCommands;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.progression.QuestHooks;

/**
 * The NeoForge entry point. Kept intentionally thin: pure NeoForge event wiring only. All behaviour delegates to the
 * shared {@link za.co.weldedor.nerocompanion.NeroCompanionCommon}.
 */
@Mod("nerocompanion")
public final class NeroCompanionNeoForge {

    public NeroCompanionNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        NeroCompanionCommon.LOGGER.info("[NeroCompanion] NeoForge bootstrap");

        // Shared initialisation, then the registration providers on the mod bus.
        NeroCompanionCommon.init();
        // Runs after common init, so providers created during init are attached.
        Services.REGISTRATION.attach(modEventBus);

        // Entity registration on the mod bus.
        Services.ENTITIES.attach(modEventBus);

        // Payload registration plus the block-entity capabilities.
        NeoForgeCompanionNetwork.register(modEventBus);
        NeoForgeCompanionCapabilities.register(modEventBus);

        // Only server-side players reach the common join hook.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                NeroCompanionCommon.onPlayerJoin(player);
            }
        });

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                CompanionCommands.register(event.getDispatcher()));

        // Per-tick quest hooks, the shared server tick, then the end of this tick's budget bookkeeping.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            QuestHooks.tick(event.getServer());
            NeroCompanionCommon.onServerTick(event.getServer());
            BudgetProbe.endServerTick();
        });

        // Shared server-scoped state is dropped here, so it does not leak into the next integrated
        // server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> NeroCompanionCommon.onServerStopped());

        // Client-only setup touches net.minecraft.client.*, so it only runs on the client dist.
        boolean client = FMLEnvironment.getDist() == Dist.CLIENT;
        // On a dedicated server the client setup class is never touched.
        if (client) {
            NeoForgeClientSetup.init(modEventBus);
        }
    }
}
