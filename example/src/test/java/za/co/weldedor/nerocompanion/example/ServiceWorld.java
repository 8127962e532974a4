package za.co.weldedor.nerocompanion.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import za.co.weldedor.nerocompanion.client.ClientKeys;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;

/**
 * The service tests' booted world and what they do in it as players: hold and use items, deploy companions,
 * let other players join, unload and reload a companion's chunk, and call the mod the way the core calls it.
 */
final class ServiceWorld {

    final Host host;
    final ServerPlayer player;
    final ServerLevel level;

    /** The companion snapshots that reached the operator's client, oldest first. */
    final List<Payloads.CompanionSnapshot> snapshots = new ArrayList<>();

    private ServiceWorld(Host host) {
        this.host = host;
        this.player = host.player();
        this.level = player.level();
        player.connection.addListener(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom
                    && custom.payload() instanceof Payloads.CompanionSnapshot snapshot) {
                snapshots.add(snapshot);
            }
        });
    }

    /** Writes {@code config} as the mod's config file under {@code dir}, then boots a world there. */
    static ServiceWorld boot(Path dir, Host.Loader loader, boolean client, List<String> siblings, String config)
            throws IOException {
        Path folder = Files.createDirectories(dir.resolve("config"));
        Files.writeString(folder.resolve("nerocompanion.properties"), config);
        // The system property must be set before the host starts, so the core finds the config
        // file written above.
        System.setProperty("nerolandcore.configDir", folder.toString());
        // Server text output is discarded. Tests read what was sent through host.sent() and
        // listen.
        return new ServiceWorld(Host.start(loader, client, dir.resolve("world"), siblings, text -> { }));
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerocompanion", path);
    }

    static ItemStack stack(String item, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item)), count);
    }

    /** Puts one of the item in the player's hand. */
    void hold(ServerPlayer who, String item) {
        // A bare item name is taken to be in the nerocompanion namespace.
        who.setItemInHand(InteractionHand.MAIN_HAND, stack(item.contains(":") ? item : "nerocompanion:" + item, 1));
    }

    /** Uses the held item on the top face of {@code on}. */
    InteractionResult use(ServerPlayer who, BlockPos on) {
        // The hit lands on the block's centre with the up face, which uses the item on the block's
        // top face.
        return who.gameMode.useItemOn(who, level, who.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(on), Direction.UP, on, false));
    }

    /** Sneak-uses the held item on {@code on}; returns what the operator was told meanwhile. */
    List<String> sneakUse(ServerPlayer who, BlockPos on) {
        int from = host.sent().size();
        // Sneak is held only for this one use and released after, so later uses are not sneaking.
        who.setShiftKeyDown(true);
        use(who, on);
        who.setShiftKeyDown(false);
        return host.sent().subList(from, host.sent().size());
    }

    /** Sneak-uses a remote on {@code block}. */
    List<String> remoteOn(ServerPlayer who, BlockPos block) {
        hold(who, "remote");
        return sneakUse(who, block);
    }

    /** Deploys a companion of {@code type} from its spawn egg onto {@code on}. */
    CompanionEntity deploy(ServerPlayer who, String type, BlockPos on) {
        // Entity ids only grow, so a companion with a higher id than the newest before the use is
        // the one just deployed. -1 stands in when the player had none.
        int before = newest(who).map(CompanionEntity::getId).orElse(-1);
        hold(who, type + "_spawn_egg");
        use(who, on);
        return newest(who).filter(c -> c.getId() > before).orElseThrow(() -> new AssertionError("not deployed"));
    }

    /** The player's companion that joined the world last. */
    Optional<CompanionEntity> newest(ServerPlayer who) {
        // The highest entity id is the companion that joined last. Removed bodies are skipped,
        // because unload and recall leave them in the lookup.
        return level.getEntities(EntityTypeTest.forClass(CompanionEntity.class), c -> c.isOwnedBy(who) && !c.isRemoved())
                .stream().map(c -> (CompanionEntity) c).max((a, b) -> Integer.compare(a.getId(), b.getId()));
    }

    /** Sneaking with an empty hand on the companion: it goes into a capsule in the player's hand. */
    ItemStack recall(ServerPlayer who, CompanionEntity companion) {
        // The hand must be empty for the recall, and afterwards it holds the capsule that is
        // returned.
        who.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        who.setShiftKeyDown(true);
        who.interactOn(companion, InteractionHand.MAIN_HAND);
        who.setShiftKeyDown(false);
        return who.getMainHandItem();
    }

    /** Places a companion bay on {@code ground} and sneak-places a scrap egg in it; returns the bay. */
    BlockPos bayWithEgg(ServerPlayer who, BlockPos ground) {
        hold(who, "companion_bay");
        use(who, ground);
        hold(who, "scrap_egg");
        // The egg goes into the bay block itself, one above the ground it was placed on.
        sneakUse(who, ground.above());
        return ground.above();
    }

    /** Another player joins, standing beside the operator. */
    ServerPlayer join(String name) {
        ServerPlayer other = new ServerPlayer(host.server(), level,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // Two blocks along x from the operator, close enough to share the operator's map window.
        other.snapTo(player.getX() + 2, player.getY(), player.getZ(), 0F, 0F);
        host.server().getPlayerList().placeNewPlayer(other);
        return other;
    }

    /** What {@code who} is sent from now on, as text. */
    static List<String> listen(ServerPlayer who) {
        List<String> told = new ArrayList<>();
        who.connection.addListener(packet -> {
            if (packet instanceof ClientboundSystemChatPacket chat) {
                // Overlay messages are the action bar, and the prefix keeps them apart from chat.
                told.add((chat.overlay() ? "[action bar] " : "") + chat.content().getString());
            }
        });
        return told;
    }

    /** The companion's chunk unloads: it is saved the way chunk storage saves it, then leaves. */
    static CompoundTag unload(CompanionEntity companion) {
        TagValueOutput out = TagValueOutput.create();
        // The body must be saved before removal. UNLOADED_TO_CHUNK marks the removal as a chunk
        // unload rather than a death or discard.
        companion.saveWithoutId(out);
        companion.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        return out.buildResult();
    }

    /** The chunk loads again: the saved body is read back into the world. */
    CompanionEntity reload(CompanionEntity before, CompoundTag saved) {
        // Created with the LOAD reason and filled from the saved tag before joining the world, the
        // way a loading chunk brings it back.
        Entity body = before.getType().create(level, EntitySpawnReason.LOAD);
        body.load(TagValueInput.create(saved));
        level.addFreshEntity(body);
        return (CompanionEntity) body;
    }

    /** A NeroLink action on {@code companion}, run as the core's link registry runs it for an online player. */
    static LinkActionResult act(ServerPlayer who, CompanionEntity companion, String op, String key, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("op", op);
        body.addProperty("companionId", companion.companionId().toString());
        // With a null key, the body holds only op and companionId.
        if (key != null) {
            body.addProperty(key, value);
        }
        return NeroLinkRegistry.execute(who.getUUID(), "nerocompanion", "companion", body, true);
    }

    static JsonObject rosterRow(ServerPlayer who, CompanionEntity companion) {
        JsonObject roster = NeroLinkRegistry.snapshot(who.getUUID(), "nerocompanion", "roster", Map.of()).orElseThrow();
        for (var row : roster.getAsJsonArray("companions")) {
            if (row.getAsJsonObject().get("id").getAsString().equals(companion.companionId().toString())) {
                return row.getAsJsonObject();
            }
        }
        // Throws instead of returning null, so a missing row fails at the lookup.
        throw new AssertionError("not on the roster: " + companion);
    }

    /** The texts of the player's NeroLink alerts, oldest first. */
    List<String> alerts(ServerPlayer who) {
        List<String> out = new ArrayList<>();
        for (LinkAlert alert : LinkAlerts.get(host.server()).alertsFor(who.getUUID())) {
            out.add(alert.text());
        }
        return out;
    }

    String lastAlert(ServerPlayer who) {
        List<String> all = alerts(who);
        // An empty string when the player has no alerts.
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    // ---- the in-process client (boots with a client only) ----

    /** The player's companion screen opens with the open-companion key, on a fresh snapshot. */
    Payloads.CompanionSnapshot openCompanion() {
        ClientKeys.OPEN_COMPANION.press();
        // A tick lets the key press reach the server and the snapshot come back before the last
        // one is read.
        host.command("/tick step 1");
        return snapshots.get(snapshots.size() - 1);
    }

    /** Opens the companion screen, then its Skin Studio button. */
    Payloads.CompanionSnapshot openStudio() {
        Payloads.CompanionSnapshot snapshot = openCompanion();
        // The studio button: the companion panel (248 x 150) is centred on the 480 x 270 GUI.
        Minecraft.getInstance().mouseHandler.click(116 + 40, 60 + 105, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        host.command("/tick step 1");
        return snapshot;
    }

    /** Presses keys (GLFW key codes) on the open screen, then lets a tick pass. */
    void keys(int... codes) {
        for (int code : codes) {
            Minecraft.getInstance().keyboardHandler.keyPress(code);
        }
        host.command("/tick step 1");
    }
}
