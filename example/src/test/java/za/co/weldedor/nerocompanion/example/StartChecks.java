/*
 * Static assertions that any start of the mod must pass, whichever loader runs it: registry
 * contents, server event wiring, and the client's registrations and resources. The registry checks
 * compare exact sets of paths in the mod's namespace, so any added or removed entry must be
 * reflected here. Several checks depend on `payloads` being attached to a player before the action
 * whose packets they inspect. `assertServerEventsWired` stops the host and boots a second server,
 * so it must be the last use of that host.
 */
package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import za.co.weldedor.nerocompanion.client.ClientKeys;
import za.co.weldedor.nerocompanion.client.gui.Sheet;
import za.co.weldedor.nerocompanion.client.look.ClientLooks;
import za.co.weldedor.nerocompanion.client.render.Quads;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.look.Look;
import za.co.weldedor.nerocompanion.look.LookKind;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.registry.ModSounds;

/** What every start must show, whichever loader runs it: S1 and S2 on the server, S3 on the client. */
final class StartChecks {

    /**
     * The seven companion type paths. They drive the entity registry check, spawn eggs,
     * attributes, the `/nscomp types` lines and the per-type textures.
     */
    static final Set<String> COMPANIONS = Set.of("personal_drone", "scout_drone", "mining_bot", "carry_bot",
            "repair_bot", "combat_bot", "scrapling");

    private StartChecks() {
    }

    /**
     * Same as `ServiceWorld.id`: a path in the mod's namespace.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerocompanion", path);
    }

    /** The mod's entries in one registry, by path. */
    static Set<String> ids(Registry<?> registry) {
        // Only entries in the mod's namespace count, and they are compared by path. A missing or
        // extra mod entry makes the caller's `assertEquals` fail, while vanilla entries never do.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("nerocompanion"))
                .map(Identifier::getPath).collect(Collectors.toSet());
    }

    /** Every registry the mod fills, each entry usable: the same content on both loaders. */
    static void assertContentRegistered() {
        // Exact-set checks: every new block, block entity, menu, component or particle has to be
        // listed here as well.
        assertEquals(Set.of("charging_pad", "companion_bay", "hand_crank_charger"), ids(BuiltInRegistries.BLOCK));
        assertEquals(Set.of("charging_pad", "companion_bay"), ids(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(Set.of("companion", "companion_bay"), ids(BuiltInRegistries.MENU));
        assertEquals(Set.of("companion", "charge", "blueprint", "ticket"), ids(BuiltInRegistries.DATA_COMPONENT_TYPE));
        assertEquals(Set.of("charge_spark", "sleep_z", "scout_ping", "bond_heart", "scrap_puff"),
                ids(BuiltInRegistries.PARTICLE_TYPE));
        // The sound keys are copied into a set, so duplicate keys collapse before the comparison.
        assertEquals(Set.copyOf(ModSounds.keys()), ids(BuiltInRegistries.SOUND_EVENT));
        // `Set.of` is immutable, so the copy is needed before `fetch_ball` can be added to the
        // seven companions.
        Set<String> entities = new HashSet<>(COMPANIONS);
        entities.add("fetch_ball");
        assertEquals(entities, ids(BuiltInRegistries.ENTITY_TYPE));

        Set<String> items = ids(BuiltInRegistries.ITEM);
        // `containsAll` checks only that each block path is also an item path; items may go beyond
        // the blocks.
        assertTrue(items.containsAll(ids(BuiltInRegistries.BLOCK)), "every block has its item");
        for (String companion : COMPANIONS) {
            // A companion with no default attribute supplier fails here by name.
            assertNotNull(DefaultAttributes.getSupplier(BuiltInRegistries.ENTITY_TYPE.getValue(id(companion))),
                    companion + " has attributes");
            assertTrue(items.contains(companion + "_spawn_egg"), companion + " has a spawn egg");
        }
        // The creative tab shows every item, each under a translated name.
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("nerocompanion"));
        assertEquals("NeroCompanion", tab.getDisplayName().getString());
        Set<String> shown = new HashSet<>();
        // The tab's items are built for the vanilla feature set.
        for (ItemStack stack : tab.getDisplayItems(
                new CreativeModeTab.ItemDisplayParameters(FeatureFlags.VANILLA_SET, true))) {
            String name = stack.getHoverName().getString();
            // An untranslated name shows as its raw key, which starts with `item.` or `block.`.
            assertFalse(name.startsWith("item.") || name.startsWith("block."), name);
            shown.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        }
        // The tab must list exactly the mod's items, with none missing and nothing else shown.
        assertEquals(items, shown);
    }

    /** Places one of the mod's blocks as the world would and returns the block entity it made. */
    static BlockEntity place(Host host, BlockPos pos, String block) {
        // Flag 3 is the vanilla combination of neighbour updates and sending the change to
        // clients.
        host.server().overworld().setBlock(pos, BuiltInRegistries.BLOCK.getValue(id(block)).defaultBlockState(), 3);
        BlockEntity made = host.server().overworld().getBlockEntity(pos);
        // The block entity type shares the block's path. If no block entity was made, `made` is
        // null and this line throws.
        assertEquals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id(block)), made.getType());
        return made;
    }

    /**
     * The server events the start wires: commands, the tick (the HUD flush), the login (look catalogue and HUD to
     * the joining player) and the stop (a server started next in the same game starts clean).
     */
    static void assertServerEventsWired(Host host, Path nextWorld) {
        // Each type line has the form `nerocompanion:<type>: …`, so every companion must be
        // listed.
        List<String> types = host.command("/nscomp types");
        for (String companion : COMPANIONS) {
            assertTrue(types.stream().anyMatch(line -> line.startsWith("nerocompanion:" + companion + ": ")), types::toString);
        }

        // The listener is attached before the spawn, so HUD syncs produced by the following ticks
        // are captured.
        List<CustomPacketPayload> toDev = payloads(host.player());
        host.command("/gamemode creative");
        assertEquals(List.of("Spawned 1 companions."), host.command("/nscomp debug spawn 1 repair_bot"));
        // Twenty ticks give the tick handler time to flush the HUD to the operator.
        host.command("/tick step 20");
        // The `reduce` keeps the last HUD sync sent; its first entry must be the spawned repair
        // bot.
        Payloads.HudSync hud = (Payloads.HudSync) toDev.stream().filter(Payloads.HudSync.class::isInstance)
                .reduce((first, last) -> last).orElseThrow();
        assertEquals(Optional.of(id("repair_bot")), hud.entries().get(0).type());

        MinecraftServer server = host.server();
        ServerPlayer other = new ServerPlayer(server, server.overworld(), UUID.randomUUID(), "Other");
        // The listener is attached before `placeNewPlayer`, so the login payloads are recorded.
        // The check expects exactly these two payloads, in this order.
        List<CustomPacketPayload> toOther = payloads(other);
        server.getPlayerList().placeNewPlayer(other);
        assertEquals(List.of("look_catalogue", "hud_sync"), paths(toOther));
        // The extra player is removed again so it does not stay in the player list.
        server.getPlayerList().remove(other);

        // Quit and open another world: its first catalogue is the login one, none is re-broadcast as "changed".
        host.stop();
        // A second server is booted on a fresh world, with the operator's UUID and name.
        MinecraftServer next = new MinecraftServer(nextWorld);
        ServerPlayer again = new ServerPlayer(next, next.overworld(), host.player().getUUID(), Host.PLAYER_NAME);
        List<CustomPacketPayload> toAgain = payloads(again);
        next.getPlayerList().placeNewPlayer(again);
        // Forty ticks give any leftover state from the stopped server time to send a "changed"
        // catalogue. That would add a third payload and fail the check.
        for (int i = 0; i < 40; i++) {
            next.tickServer();
        }
        assertEquals(List.of("look_catalogue", "hud_sync"), paths(toAgain));
        next.stopServer();
    }

    /**
     * The client half joined: renderers, the HUD layer the server feeds, keys, screens, particles, client commands;
     * and the client resources the code names.
     */
    static void assertClientStarted(Host host) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        host.command("/gamemode creative");
        // Seven mixed companions are spawned; all of them must lie in the 16-block-inflated box
        // around the player's block.
        host.command("/nscomp debug spawn 7 mixed");
        List<CompanionEntity> companions = host.server().overworld().getEntitiesOfClass(CompanionEntity.class,
                new AABB(host.player().blockPosition()).inflate(16), companion -> true);
        assertEquals(7, companions.size());
        // A pad and a bay are placed near the player. The twenty ticks that follow let the server
        // sync and the client draw a frame.
        place(host, host.player().blockPosition().offset(2, 0, 2), "charging_pad");
        place(host, host.player().blockPosition().offset(-2, 0, 2), "companion_bay");
        tick(host, 20);
        for (CompanionEntity companion : companions) {
            assertNotNull(mc.getEntityRenderDispatcher().getRenderer(companion), companion.toString());
        }
        // The HUD layer draws what the server synced.
        assertTrue(mc.lastFrame().texts().contains("Scout Drone"), mc.lastFrame().texts()::toString);
        // Every key in `ClientKeys.all()` must be registered in the client options.
        assertTrue(mc.options.keyMappings().containsAll(ClientKeys.all()));
        // Each of the mod's menus must have a registered screen.
        for (String menu : ids(BuiltInRegistries.MENU)) {
            assertTrue(MenuScreens.has(BuiltInRegistries.MENU.getValue(id(menu))), menu);
        }
        // A client command literal named `nerocompanion` must sit at the command root.
        assertTrue(mc.getConnection().clientCommands().getRoot().getChildren().stream()
                .anyMatch(node -> node.getName().equals("nerocompanion")));

        // The client resources the code names: each sprite particle's description and the textures it names, the
        // GUI sheet, the plain white, and each companion type's, skin's and hat's textures.
        ResourceManager resources = mc.getResourceManager();
        // The GUI sheet and the plain white texture come first; the set removes duplicates
        // gathered below.
        Set<Identifier> textures = new HashSet<>(Set.of(Sheet.TEXTURE, Quads.WHITE));
        for (String particle : ids(BuiltInRegistries.PARTICLE_TYPE)) {
            assertTrue(ParticleEngine.hasProvider(BuiltInRegistries.PARTICLE_TYPE.getValue(id(particle))), particle);
            // Each particle needs a provider and a description JSON whose `textures` entries are
            // sprite ids. For example, `ns:name` is checked as `ns:textures/particle/name.png`.
            Optional<Resource> description = resources.getResource(id("particles/" + particle + ".json"));
            assertTrue(description.isPresent(), particle);
            for (JsonElement texture : JsonParser.parseReader(description.get().openAsReader()).getAsJsonObject()
                    .getAsJsonArray("textures")) {
                Identifier sprite = Identifier.parse(texture.getAsString());
                textures.add(Identifier.fromNamespaceAndPath(sprite.getNamespace(),
                        "textures/particle/" + sprite.getPath() + ".png"));
            }
        }
        // If either look list were empty, the loops below would check no skin or hat textures.
        assertFalse(ClientLooks.all(LookKind.SKIN).isEmpty() || ClientLooks.all(LookKind.HAT).isEmpty());
        for (String type : COMPANIONS) {
            // For each type, the empty-id texture and glow are checked, then one pair for every
            // skin the type allows.
            textures.add(ClientLooks.texture(type, ""));
            textures.add(ClientLooks.glow(type, "", 0));
            for (Look skin : ClientLooks.forType(LookKind.SKIN, id(type))) {
                textures.add(ClientLooks.texture(type, skin.id().toString()));
                textures.add(ClientLooks.glow(type, skin.id().toString(), 0));
            }
            for (Look hat : ClientLooks.forType(LookKind.HAT, id(type))) {
                // A hat allowed for a type must have a texture for it. Its glow is checked only if
                // present, plus the shared `textures/entity/hat/<path>.png`.
                textures.add(hat.texture(type).orElseThrow());
                hat.glow(type).ifPresent(textures::add);
                textures.add(id("textures/entity/hat/" + hat.id().getPath() + ".png"));
            }
        }
        // Every identifier gathered above must resolve to a resource; a missing one fails with its
        // identifier.
        for (Identifier texture : textures) {
            assertTrue(resources.getResource(texture).isPresent(), texture::toString);
        }
    }

    /**
     * Ticks the server directly, without going through the `/tick` command.
     */
    static void tick(Host host, int ticks) {
        for (int i = 0; i < ticks; i++) {
            host.server().tickServer();
        }
    }

    /** The payloads the server sends {@code player} from now on. */
    static List<CustomPacketPayload> payloads(ServerPlayer player) {
        // A live list that the listener fills as custom payload packets are sent. Anything sent
        // before this call is never recorded.
        List<CustomPacketPayload> sent = new ArrayList<>();
        player.connection.addListener(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom) {
                sent.add(custom.payload());
            }
        });
        return sent;
    }

    private static List<String> paths(List<CustomPacketPayload> payloads) {
        // Payload type paths, in the order the payloads were sent.
        return payloads.stream().map(payload -> payload.type().id().getPath()).toList();
    }
}
