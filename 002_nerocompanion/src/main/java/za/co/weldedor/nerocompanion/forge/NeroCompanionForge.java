package za.co.weldedor.nerocompanion.forge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.command.CompanionCommands;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.progression.QuestHooks;

/**
 * Forge entry point. Initialises the common code, attaches the
 * {@link za.co.weldedor.nerocompanion.platform.Services} registration and entity platforms to
 * the {@link FMLJavaModLoadingContext}'s mod bus, sets up the client when running on the
 * client dist, and wires the server tick, player login, command and server-stopped events.
 */
@Mod("nerocompanion")
public final class NeroCompanionForge {

    public NeroCompanionForge(FMLJavaModLoadingContext context) {
        NeroCompanionCommon.LOGGER.info("[NeroCompanion] Forge bootstrap");

        // Common init runs before the platforms attach to the mod bus and before any listener
        // below is added.
        NeroCompanionCommon.init();

        Services.REGISTRATION.attach(context.getModBusGroup());
        Services.ENTITIES.attach(context.getModBusGroup());

        // Client-only classes such as screens and renderers are reached only on the client dist,
        // so a dedicated server never loads them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClientSetup.init(context.getModBusGroup());
        }

        ForgeCompanionNetwork.register();
        ForgeCompanionCapabilities.register();

        // The budget probe is closed last, so its measurement covers the quest and common tick
        // work before it.
        net.minecraftforge.event.TickEvent.ServerTickEvent.Post.BUS.addListener(event -> {
            QuestHooks.tick(event.server());
            NeroCompanionCommon.onServerTick(event.server());
            // Close the budget probe's measurement for this tick.
            za.co.weldedor.nerocompanion.budget.BudgetProbe.endServerTick();
        });
        net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent.BUS.addListener(event -> {
            // Only server players go on to the join logic; any other entity is ignored.
            if (event.getEntity() instanceof ServerPlayer sp) NeroCompanionCommon.onPlayerJoin(sp);
        });

        RegisterCommandsEvent.BUS.addListener(event -> CompanionCommands.register(event.getDispatcher()));

        net.minecraftforge.event.server.ServerStoppedEvent.BUS.addListener(event -> NeroCompanionCommon.onServerStopped());

    }
}
