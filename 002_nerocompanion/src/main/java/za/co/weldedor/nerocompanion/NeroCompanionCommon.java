/*
 * Static entry points that each loader's own code calls around the mod's lifecycle: init once at
 * load, onServerTick every server tick, onPlayerJoin for each join, and onServerStopped at
 * shutdown. init runs in layers: config, then the registry classes, then companion content and the
 * payload list, then the economy and the bridges to the other Nero mods, then the privacy, link,
 * map and progression services. The tick and join hooks pass the server or player to a fixed
 * series of services, with the HUD board last. The stop hook tells every service that keeps static
 * per-server state to drop it, so a next world in the same process starts empty.
 */
package za.co.weldedor.nerocompanion;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.nerocompanion.charge.HandCrankChargerBlock;
import za.co.weldedor.nerocompanion.chip.ChipRules;
import za.co.weldedor.nerocompanion.command.GalleryCommands;
import za.co.weldedor.nerocompanion.compat.creatures.CreaturePets;
import za.co.weldedor.nerocompanion.compat.nerocolonies.NeroColoniesCompat;
import za.co.weldedor.nerocompanion.compat.nerofactions.NeroFactionsCompat;
import za.co.weldedor.nerocompanion.compat.nerologistics.NeroLogisticsCompat;
import za.co.weldedor.nerocompanion.compat.nerosecurity.NeroSecurityCompat;
import za.co.weldedor.nerocompanion.compat.nerospace.NerospaceCompat;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.economy.CompanionEconomy;
import za.co.weldedor.nerocompanion.entity.type.CompanionTypes;
import za.co.weldedor.nerocompanion.fetch.FetchTargets;
import za.co.weldedor.nerocompanion.hud.HudBoard;
import za.co.weldedor.nerocompanion.incubation.Incubators;
import za.co.weldedor.nerocompanion.link.CompanionLinkModule;
import za.co.weldedor.nerocompanion.look.LookService;
import za.co.weldedor.nerocompanion.map.CompanionMapLayers;
import za.co.weldedor.nerocompanion.mining.BotFocus;
import za.co.weldedor.nerocompanion.mining.MiningCorners;
import za.co.weldedor.nerocompanion.network.CompanionNetwork;
import za.co.weldedor.nerocompanion.network.ServerActions;
import za.co.weldedor.nerocompanion.privacy.CompanionErasure;
import za.co.weldedor.nerocompanion.privacy.CompanionPrivacy;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.progression.QuestHooks;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.registry.ModBlockEntities;
import za.co.weldedor.nerocompanion.registry.ModBlocks;
import za.co.weldedor.nerocompanion.registry.ModCompanionContent;
import za.co.weldedor.nerocompanion.registry.ModCreativeTab;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;
import za.co.weldedor.nerocompanion.registry.ModEntities;
import za.co.weldedor.nerocompanion.registry.ModItems;
import za.co.weldedor.nerocompanion.registry.ModMenuTypes;
import za.co.weldedor.nerocompanion.registry.ModParticles;
import za.co.weldedor.nerocompanion.registry.ModSounds;
import za.co.weldedor.nerocompanion.salvage.Salvage;
import za.co.weldedor.nerocompanion.scheduler.CompanionIndex;

/**
 * Loader-neutral start of the mod: the shared logger and the lifecycle hooks both entry points call.
 */
public final class NeroCompanionCommon {

    /**
     * One shared logger under the mod id, for any class in the mod to write to.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("nerocompanion");

    /**
     * The class holds only static hooks, so it is never instantiated.
     */
    private NeroCompanionCommon() {
    }

    /** Config, content registration, attributes, payloads, and the services other mods and the core call. */
    public static void init() {
        // Runs ahead of every registration call, so any later step that reads the config finds it
        // already loaded.
        NeroCompanionConfig.init();

        // Loading each registry class creates its entries with the registration providers.
        ModBlocks.init();
        ModItems.init();
        ModBlockEntities.init();
        ModEntities.init();
        ModMenuTypes.init();
        ModSounds.init();
        ModParticles.init();
        ModDataComponents.init();
        ModCreativeTab.init();
        // Comes after all nine registry init calls, once the entity types it works with have been
        // created.
        ModEntities.registerEntitySupport();

        // Work goals, job codecs and remote handlers, before any companion type is loaded.
        ModCompanionContent.init();
        // ForgeCompanionNetwork.register builds its channel from CompanionNetwork's serverbound
        // and clientbound lists, so on Forge the channel carries whatever those lists hold when it
        // runs.
        CompanionNetwork.init();

        // The economy and the bridges to the other Nero mods start only after content and payloads
        // are in place.
        CompanionEconomy.init();
        NeroLogisticsCompat.init();
        NeroSecurityCompat.init();
        NerospaceCompat.init();
        NeroFactionsCompat.init();
        NeroColoniesCompat.init();

        // Erasure, the link module, map layers and progression come last, after every service they
        // sit beside has started.
        CompanionErasure.init();
        CompanionLinkModule.init();
        CompanionMapLayers.register();
        CompanionProgress.init();
        QuestHooks.init();
    }

    /** Each server tick: recovery sweeps, salvage windows, looks, the link module and the HUD flush. */
    public static void onServerTick(MinecraftServer server) {
        // Runs each tick in this order: recovery, salvage, looks, then the link module.
        Recovery.tick(server);
        Salvage.tick(server);
        LookService.tick(server);
        CompanionLinkModule.tick(server);
        // The board is looked up per server and ticked last, so its flush sees what the earlier
        // services changed in this same tick.
        HudBoard.forServer(server).tick(server);
    }

    /** A player joined: recovery and privacy bookkeeping, then the look catalogue and the HUD board. */
    public static void onPlayerJoin(ServerPlayer player) {
        // Recovery and privacy bookkeeping for the new player come before anything is sent to
        // their client.
        Recovery.ownerJoined(player);
        CompanionPrivacy.playerJoined(player);
        LookService.sendCatalogue(player);
        // The server is reached through the player's level, because this hook is given only the
        // player.
        HudBoard.forServer(player.level().getServer()).send(player);
    }

    /** The server stopped: drop everything held for it. */
    public static void onServerStopped() {
        // Each call drops that service's state for the stopped server; HandCrankChargerBlock's,
        // for one, empties its press-time map.
        ServerActions.serverStopped();
        GalleryCommands.serverStopped();
        HudBoard.serverStopped();
        CompanionIndex.serverStopped();
        ChipRules.serverStopped();
        CompanionTypes.serverStopped();
        LookService.serverStopped();
        FetchTargets.serverStopped();
        Incubators.serverStopped();
        MiningCorners.serverStopped();
        BotFocus.serverStopped();
        HandCrankChargerBlock.serverStopped();
        // Creature pets use clear rather than serverStopped, but it is called at the same point
        // for the same reason.
        CreaturePets.clear();
        Salvage.serverStopped();
        Recovery.serverStopped();
        CompanionLinkModule.serverStopped();
    }
}
