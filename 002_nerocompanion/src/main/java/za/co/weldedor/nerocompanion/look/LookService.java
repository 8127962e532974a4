/*
 * Serves looks to a player and their companion on the server. context adapts the player, the
 * companion, advancements, progression gates, the economy compat, quest hooks and the configured
 * season into the LookUnlocks.Context that the pure unlock rules read. unlocked lists what may be
 * worn, and check gates a single look. apply calls check, then takes a shop payment or one item,
 * and only then stores the look on the companion. sendCatalogue pushes the whole catalogue to one
 * player, and tick rebroadcasts it when the Looks generation moves; broadcastGeneration is the
 * only state here and is reset by serverStopped together with Looks.
 */
package za.co.weldedor.nerocompanion.look;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerocompanion.compat.neroeconomy.NeroEconomyCompat;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.economy.EconomyOutcome;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.progression.QuestHooks;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/** Looks as they meet the server: the catalogue, an equip, and the gates behind them. */
public final class LookService {

    /**
     * The catalogue generation the players were last sent. A generation only moves when the
     * catalogue actually re-reads, so this sends no traffic while nothing has been edited.
     */
    private static int broadcastGeneration = -1;

    private LookService() {}

    /**
     * Each call builds a fresh adapter bound to this player and companion. Every method reads live
     * state when called, so nothing is cached between checks.
     */
    public static LookUnlocks.Context context(ServerPlayer player, CompanionEntity companion) {
        return new LookUnlocks.Context() {
            @Override public int bondLevel() {
                return companion.syncedBondLevel();
            }

            @Override public boolean advancementDone(Identifier id) {
                // Without a server the advancement lookup is skipped and only the progression gate
                // below decides.
                MinecraftServer server = player.level().getServer();
                if (server != null) {
                    AdvancementHolder holder = server.getAdvancements().get(id);
                    if (holder != null && player.getAdvancements().getOrStartProgress(holder).isDone()) {
                        return true;
                    }
                }
                // Otherwise a progression gate of the same id counts.
                return ProgressionGates.isOpen(player, id);
            }

            @Override public boolean hasItem(Identifier id) {
                return count(player.getInventory(), id) > 0;
            }

            @Override public String season() {
                return NeroCompanionConfig.season();
            }

            // Only whether the shop is open matters; the look and price arguments are not
            // consulted.
            @Override public boolean shopCanSell(Identifier look, long price) {
                return NeroEconomyCompat.shopOpen();
            }

            // Ownership is the per-look purchase gate, the same one buy opens after a successful
            // payment.
            @Override public boolean shopOwned(Identifier look) {
                return ProgressionGates.isOpen(player, NeroEconomyCompat.purchaseGate(look));
            }

            // Ids under nerocompanion:hook/skin/ go to quest hooks with the prefix removed, so
            // nerocompanion:hook/skin/frost asks about "frost". Any other id falls back to a
            // progression gate.
            @Override public boolean hookOpen(Identifier id) {
                String prefix = "hook/skin/";
                if (id.getNamespace().equals("nerocompanion")
                        && id.getPath().startsWith(prefix)) {
                    return QuestHooks.isSkinUnlocked(player, id.getPath().substring(prefix.length()));
                }
                return ProgressionGates.isOpen(player, id);
            }
        };
    }

    /** The ids the player can equip on this companion, in catalogue order. */
    public static List<String> unlocked(ServerPlayer player, CompanionEntity companion, LookKind kind) {
        // Without a server nothing is unlocked. Catalogue order is id order because Looks loads
        // into a TreeMap.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return List.of();
        }
        LookUnlocks.Context context = context(player, companion);
        List<String> out = new ArrayList<>();
        for (Look look : (kind == LookKind.HAT ? Looks.hats(server) : Looks.skins(server)).values()) {
            // LookUnlocks also rejects looks that do not fit the companion's type, so those never
            // appear here.
            if (LookUnlocks.unlocked(look, companion.typeId(), context)) {
                out.add(look.id().toString());
            }
        }
        return out;
    }

    /** Equip, or (empty) remove, with feedback the player reads on the HUD. */
    public static Payloads.Feedback apply(ServerPlayer player,
                                          CompanionEntity companion,
                                          boolean isHat,
                                          Optional<Identifier> requested) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.not_live");
        }
        LookKind kind = isHat ? LookKind.HAT : LookKind.SKIN;
        // Empty means no look of this kind is set on the companion.
        Optional<Identifier> current = isHat ? companion.hat() : companion.skin();

        // The per-type default skin counts as no override and is stored as none.
        Optional<Identifier> wanted = requested;
        // For a companion type nerocompanion:scrapling, requesting nerocompanion:scrapling/default
        // becomes a removal. Hats have no default and are never rewritten.
        if (!isHat && wanted.isPresent()
                && wanted.get().equals(Looks.defaultSkin(companion.typeId()))) {
            wanted = Optional.empty();
        }

        // Optional equality, so asking to remove a look that is already absent is also denied.
        if (wanted.equals(current)) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.already_applied");
        }
        // Removal needs no unlock check and costs nothing.
        if (wanted.isEmpty()) {
            companion.setLook(isHat, Optional.empty());
            return isHat
                    ? Payloads.Feedback.ok("gui.nerocompanion.studio.hat_removed")
                    : Payloads.Feedback.ok("gui.nerocompanion.studio.applied",
                            "@gui.nerocompanion.studio.default");
        }

        // The lookup is in this kind's catalogue only; a hat id sent as a skin is not found, and
        // check turns that into no_such_look.
        Optional<Look> look = Looks.get(server, kind, wanted.get());
        Payloads.Feedback denial = check(look.orElse(null), companion.typeId(), context(player, companion));
        if (denial != null) {
            return denial;
        }
        // Safe because check returned null, which it only does for a non-null look.
        Look chosen = look.get();

        // Players with instabuild, as in creative, skip payment. A look has one rule kind, so at
        // most one of the shop and item branches runs.
        if (chosen.unlock().kind() == UnlockRule.Kind.SHOP && !player.getAbilities().instabuild) {
            Payloads.Feedback refused = buy(player, chosen);
            if (refused != null) {
                return refused;
            }
        }
        // check already required the item through hasItem, so consumeOne normally finds it; the
        // denial covers an unparsable id or an inventory that changed in between.
        if (chosen.unlock().kind() == UnlockRule.Kind.ITEM && !player.getAbilities().instabuild) {
            // The payment happens here and nowhere earlier: refusing is free.
            Identifier item = Identifier.tryParse(chosen.unlock().arg());
            if (item == null || !consumeOne(player.getInventory(), item)) {
                return Payloads.Feedback.deny("gui.nerocompanion.reason.need_item",
                        "@" + itemKey(item));
            }
        }

        // Reached only after any payment has succeeded, so a refused payment leaves the companion
        // unchanged.
        companion.setLook(isHat, Optional.of(chosen.id()));
        return Payloads.Feedback.ok("gui.nerocompanion.studio.applied", "@" + chosen.nameKey());
    }

    /**
     * The gate with no side effect. A companion of a type the look does not fit fails here with a
     * named reason.
     */
    public static Payloads.Feedback check(Look look, Identifier type, LookUnlocks.Context context) {
        // Null means the look may be applied; otherwise the first failing reason wins, in order:
        // missing, wrong type, locked.
        if (look == null) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.no_such_look");
        }
        // For type nerocompanion:scrapling the argument is "@entity.nerocompanion.scrapling".
        if (!look.allows(type)) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.look_type",
                    "@entity." + type.getNamespace() + "." + type.getPath());
        }
        if (!LookUnlocks.unlocked(look, type, context)) {
            UnlockRule rule = look.unlock();
            // Item rules name the missing item; every other kind gets the generic locked reason.
            if (rule.kind() == UnlockRule.Kind.ITEM) {
                return Payloads.Feedback.deny("gui.nerocompanion.reason.need_item",
                        "@" + itemKey(Identifier.tryParse(rule.arg())));
            }
            return Payloads.Feedback.deny("gui.nerocompanion.reason.look_locked");
        }
        return null;
    }

    /** Null once the look is the player's; a reason otherwise. A look already bought is not charged again. */
    private static Payloads.Feedback buy(ServerPlayer player, Look look) {
        // Each look has its own purchase gate, which doubles as the ownership record.
        Identifier gate = NeroEconomyCompat.purchaseGate(look.id());
        if (ProgressionGates.isOpen(player, gate)) {
            return null;
        }
        // The price comes from the look's shop rule; a failed outcome passes its own translation
        // key back as the reason.
        EconomyOutcome outcome = NeroEconomyCompat.buyLook(player, look.id(), look.unlock().price());
        if (!outcome.ok()) {
            return Payloads.Feedback.deny(outcome.translationKey());
        }
        // The gate opens only after a successful charge, so a failed purchase can be retried and a
        // paid one is never charged again.
        ProgressionGates.open(player, gate);
        return null;
    }

    private static String itemKey(Identifier item) {
        // A null id falls back to the air item key; nerocompanion:gem becomes
        // "item.nerocompanion.gem".
        return item == null
                ? "item.minecraft.air"
                : "item." + item.getNamespace() + "." + item.getPath();
    }

    /**
     * Sums stack counts over every slot the inventory reports. Empty stacks are skipped first, so
     * they never add to the total.
     */
    static int count(Inventory inventory, Identifier id) {
        Item item = BuiltInRegistries.ITEM.getValue(id);
        int n = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(item)) {
                n += stack.getCount();
            }
        }
        return n;
    }

    /**
     * Takes one item from the first matching slot in slot order and marks the inventory changed;
     * false when no slot matches.
     */
    private static boolean consumeOne(Inventory inventory, Identifier id) {
        Item item = BuiltInRegistries.ITEM.getValue(id);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(item)) {
                stack.shrink(1);
                inventory.setChanged();
                return true;
            }
        }
        return false;
    }

    /** Push the catalogue to one player now. */
    public static void sendCatalogue(ServerPlayer player) {
        // Sends the whole catalogue, skins then hats, and nothing at all when there is no server.
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            Services.NETWORK.sendToPlayer(player, new Payloads.LookCatalogue(Looks.all(server)));
        }
    }

    /** Re-send the catalogue to everyone when it re-reads. */
    public static void tick(MinecraftServer server) {
        // Checks once every 20 server ticks. Reading the generation also makes Looks re-read if
        // the resources changed.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        int generation = Looks.generation(server);
        if (generation == broadcastGeneration) {
            return;
        }
        // -1 means nothing has been recorded yet. After a start, generation 1 is only stored; a
        // later reload to 2 is broadcast.
        boolean first = broadcastGeneration < 0;
        broadcastGeneration = generation;
        if (first) {
            // the first generation seen is only recorded, not broadcast
            return;
        }
        // One payload is built and shared by every online player.
        Payloads.LookCatalogue payload = new Payloads.LookCatalogue(Looks.all(server));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Services.NETWORK.sendToPlayer(player, payload);
        }
    }

    /**
     * Both resets are needed: the next server then starts from an unrecorded generation and a
     * catalogue Looks must read afresh.
     */
    public static void serverStopped() {
        broadcastGeneration = -1;
        Looks.serverStopped();
    }
}
