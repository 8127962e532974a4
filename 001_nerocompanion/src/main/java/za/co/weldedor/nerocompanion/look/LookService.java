package za.co.weldedor.nerocompanion.look;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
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

/**
 * Server-side handling for skins and hats: what is unlocked for a player, what a wardrobe request may do, and
 * delivery of the catalogue to clients.
 */
public final class LookService {
    /**
     * -1 means no catalogue generation has been seen yet. This is static, so it is shared by every
     * server, and serverStopped() puts it back to -1.
     */
    private static int broadcastGeneration = -1;

    private LookService() {
    }

    /** The unlock context for one player and one companion. */
    public static LookUnlocks.Context context(ServerPlayer player, CompanionEntity companion) {
        return new LookUnlocks.Context() {
            @Override
            public int bondLevel() {
                return companion.syncedBondLevel();
            }

            @Override
            public boolean advancementDone(ResourceLocation id) {
                var server = player.level().getServer();
                AdvancementHolder holder = server == null ? null : server.getAdvancements().get(id);
                // && binds tighter than ||, so the progression gate is also consulted when there
                // is no server or the advancement id is unknown.
                return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone()
                        // Otherwise fall back to the shared progression gate.
                        || ProgressionGates.isOpen(player, id);
            }

            @Override
            public boolean hasItem(ResourceLocation id) {
                return count(player.getInventory(), id) > 0;
            }

            @Override
            public String season() {
                return NeroCompanionConfig.season();
            }

            @Override
            public boolean shopCanSell(ResourceLocation look, long price) {
                // The look and price are not looked at: any look counts as sellable while the shop
                // is open.
                return NeroEconomyCompat.shopOpen();
            }

            @Override
            public boolean shopOwned(ResourceLocation look) {
                return ProgressionGates.isOpen(player, NeroEconomyCompat.purchaseGate(look));
            }

            @Override
            public boolean hookOpen(ResourceLocation id) {
                // Skin hooks in this mod's namespace go to the quest hooks; any other hook is a progression gate.
                String prefix = "hook/skin/";
                // For example, "nerocompanion:hook/skin/foo" asks the quest hooks about "foo". The
                // same path in another namespace goes to the progression gate.
                if (id.getNamespace().equals("nerocompanion") && id.getPath().startsWith(prefix)) {
                    return QuestHooks.isSkinUnlocked(player, id.getPath().substring(prefix.length()));
                }
                return ProgressionGates.isOpen(player, id);
            }
        };
    }

    /** The ids of the looks of one kind that the player has unlocked for this companion. */
    public static List<String> unlocked(ServerPlayer player, CompanionEntity companion, LookKind kind) {
        var server = player.level().getServer();
        if (server == null) {
            return List.of();
        }
        LookUnlocks.Context context = context(player, companion);
        List<String> unlockedIds = new ArrayList<>();
        // The ids come out in catalogue order, which is sorted by id.
        for (Look look : (kind == LookKind.HAT ? Looks.hats(server) : Looks.skins(server)).values()) {
            if (LookUnlocks.unlocked(look, companion.typeId(), context)) {
                unlockedIds.add(look.id().toString());
            }
        }
        return unlockedIds;
    }

    // ================= applying, guarded =================

    /**
     * Dress the companion, or undress it.
     *
     * <p>Empty is always a legal target. A non-empty target must pass {@link #check} first.
     */
    public static Payloads.Feedback apply(ServerPlayer player, CompanionEntity companion, boolean hat,
            Optional<ResourceLocation> requested) {
        var server = player.level().getServer();
        if (server == null) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.not_live");
        }
        LookKind kind = hat ? LookKind.HAT : LookKind.SKIN;
        Optional<ResourceLocation> current = hat ? companion.hat() : companion.skin();

        // The default skin counts as no skin, so both spellings compare as the same state.
        Optional<ResourceLocation> target = requested;
        // For type "nerocompanion:scrapling", a request for "nerocompanion:scrapling/default" is
        // treated as removing the skin.
        if (!hat && target.isPresent() && target.get().equals(Looks.defaultSkin(companion.typeId()))) {
            target = Optional.empty();
        }
        // A repeat request is refused here, before any charge or item use, so applying the same
        // look twice never costs twice.
        if (target.equals(current)) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.already_applied");
        }

        if (target.isEmpty()) {
            companion.setLook(hat, Optional.empty());
            return hat
                    ? Payloads.Feedback.ok("gui.nerocompanion.studio.hat_removed")
                    : Payloads.Feedback.ok("gui.nerocompanion.studio.applied",
                            "@gui.nerocompanion.studio.default");
        }

        Optional<Look> look = Looks.get(server, kind, target.get());
        // check() runs before any charge or consumption. For an item rule it needs the item in
        // hand, so consumeOne below should find one.
        Payloads.Feedback blocked = check(look.orElse(null), companion.typeId(), context(player, companion));
        if (blocked != null) {
            return blocked;
        }
        Look resolved = look.get();

        // Shop looks are charged on the apply that first uses them, unless already bought.
        if (resolved.unlock().kind() == UnlockRule.Kind.SHOP && !player.getAbilities().instabuild) {
            Payloads.Feedback charged = buy(player, resolved);
            if (charged != null) {
                return charged;
            }
        }

        // An item rule consumes one of its item from the player's inventory.
        if (resolved.unlock().kind() == UnlockRule.Kind.ITEM && !player.getAbilities().instabuild) {
            ResourceLocation itemId = ResourceLocation.tryParse(resolved.unlock().arg());
            // The item is taken before the look is set. When no stack can be taken, nothing
            // changes and the need_item reason is returned.
            if (itemId == null || !consumeOne(player.getInventory(), itemId)) {
                return Payloads.Feedback.deny("gui.nerocompanion.reason.need_item",
                        "@" + itemKey(itemId));
            }
        }

        companion.setLook(hat, Optional.of(resolved.id()));
        return Payloads.Feedback.ok("gui.nerocompanion.studio.applied", "@" + resolved.nameKey());
    }

    /**
     * Why a requested look may not be applied to this companion type, or {@code null} when it may.
     */
    public static Payloads.Feedback check(Look look, ResourceLocation companionType, LookUnlocks.Context context) {
        if (look == null) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.no_such_look");
        }
        // The type is checked before the lock, because unlocked() also fails on type and would
        // otherwise hide this more specific reason.
        if (!look.allows(companionType)) {
            return Payloads.Feedback.deny("gui.nerocompanion.reason.look_type",
                    "@" + "entity." + companionType.getNamespace() + "." + companionType.getPath());
        }
        if (!LookUnlocks.unlocked(look, companionType, context)) {
            UnlockRule rule = look.unlock();
            if (rule.kind() == UnlockRule.Kind.ITEM) {
                return Payloads.Feedback.deny("gui.nerocompanion.reason.need_item",
                        "@" + itemKey(ResourceLocation.tryParse(rule.arg())));
            }
            return Payloads.Feedback.deny("gui.nerocompanion.reason.look_locked");
        }
        return null;
    }

    /**
     * Charge once and remember, or let the look through if it was already bought.
     *
     * <p>A failed charge records nothing and returns the economy's reason.
     */
    private static Payloads.Feedback buy(ServerPlayer player, Look look) {
        ResourceLocation gate = NeroEconomyCompat.purchaseGate(look.id());
        // A look already bought passes without charging again.
        if (ProgressionGates.isOpen(player, gate)) {
            return null;
        }
        EconomyOutcome outcome = NeroEconomyCompat.buyLook(player, look.id(), look.unlock().price());
        if (!outcome.ok()) {
            return Payloads.Feedback.deny(outcome.translationKey());
        }
        // Record the purchase only after the charge succeeded.
        ProgressionGates.open(player, gate);
        return null;
    }

    /** The translation key of the item a reason names. */
    private static String itemKey(ResourceLocation id) {
        // A null id falls back to air's key so the reason message still has an item to name.
        return id == null ? "item.minecraft.air" : "item." + id.getNamespace() + "." + id.getPath();
    }

    /** How many of an item the inventory holds. */
    static int count(Inventory inventory, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.getValue(itemId);
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** Take one of an item out of the inventory, reporting whether there was one to take. */
    private static boolean consumeOne(Inventory inventory, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.getValue(itemId);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.is(item)) {
                // Only the first matching slot in slot order is reduced, by exactly one.
                stack.shrink(1);
                inventory.setChanged();
                return true;
            }
        }
        return false;
    }

    // ================= catalogue delivery =================

    /** Send the whole catalogue to one player. */
    public static void sendCatalogue(ServerPlayer player) {
        var server = player.level().getServer();
        if (server != null) {
            Services.NETWORK.sendToPlayer(player, new Payloads.LookCatalogue(Looks.all(server)));
        }
    }

    /**
     * Rebroadcast the catalogue to every player when it has been reloaded.
     *
     * <p>Checked every twenty ticks, not every tick.
     */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        // A reload therefore reaches clients up to twenty ticks late.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        // Reading the generation also triggers the first load.
        int generation = Looks.generation(server);
        if (generation == broadcastGeneration) {
            return;
        }
        // The first generation seen only sets the baseline. Later increases are reloads and are
        // sent to every online player.
        boolean first = broadcastGeneration < 0;
        broadcastGeneration = generation;
        if (first) {
            return; // The first load is not broadcast.
        }
        Payloads.LookCatalogue payload = new Payloads.LookCatalogue(Looks.all(server));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Services.NETWORK.sendToPlayer(player, payload);
        }
    }

    public static void serverStopped() {
        // Both resets are needed: after this, the next server's first load is again treated as a
        // first load and not broadcast.
        broadcastGeneration = -1;
        Looks.serverStopped();
    }
}
