package za.co.weldedor.nerocompanion.salvage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.alert.AlertText;
import za.co.weldedor.nerocompanion.alert.CompanionAlerts;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.registry.ModSounds;

/**
 * The server-side director of Salvage Mode: it watches for player deaths, opens the
 * {@linkplain DeathWindows death window}, and tells the companions near it
 * ({@link SalvageGatherGoal}, reached through {@link #windowFor}) what to gather. What
 * they pick up goes into the {@linkplain SalvageHold salvage hold}.
 *
 * <p>Call {@link #tick} each server tick and {@link #serverStopped} on shutdown. The
 * methods touching the shared window state take the class lock.
 */
public final class Salvage {
    /** How many ticks a player must have existed before a death is acted on. */
    private static final int JOIN_GRACE_TICKS = 20;

    /**
     * One window per owner at a time, keyed by the owner's UUID. Entries are added only by onDeath
     * and kept in memory only.
     */
    private static final DeathWindows WINDOWS = new DeathWindows();

    /** Players seen dead and still waiting to respawn, so each death is acted on once. */
    private static final Set<UUID> DEAD_SEEN = new HashSet<>();

    private Salvage() {}

    /** Overworld game time - the one clock window expiry is measured against. */
    public static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    // ---- The hand called from the server tick ------------------------------------------------------

    /**
     * Watch for deaths and expire old windows. Every player is checked each tick; every
     * 100 ticks expired windows are dropped and players no longer online are forgotten.
     */
    public static synchronized void tick(MinecraftServer server) {
        long now = now(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            if (player.isDeadOrDying()) {
                // add() returns false while the player is already recorded as dead, so each death
                // is acted on once. A death within the first 20 ticks of existing is still
                // recorded, so it is swallowed until the player respawns.
                if (DEAD_SEEN.add(id) && player.tickCount > JOIN_GRACE_TICKS) {
                    onDeath(player, now);
                }
            } else {
                // Alive again: the next death may be acted on.
                DEAD_SEEN.remove(id);
            }
        }
        // Runs when overworld game time is a multiple of 100, so about once per 100 ticks while
        // the clock advances by one each tick.
        if (now % 100L == 0L) {
            WINDOWS.expire(now);
            Set<UUID> online = new HashSet<>();
            server.getPlayerList().getPlayers().forEach(p -> online.add(p.getUUID()));
            // Drops players who left while dead, so the set holds no more than the online players.
            DEAD_SEEN.retainAll(online);
        }
    }

    private static void onDeath(ServerPlayer player, long now) {
        NeroCompanionConfig.Salvage config = NeroCompanionConfig.salvage();
        ServerLevel level = player.level();
        // Under keep-inventory any earlier window is dropped as well, so companions stop gathering
        // for this owner.
        if (!SalvageRules.opensWindow(keepInventory(level))) {
            WINDOWS.forget(player.getUUID());
            return;
        }

        // Kept as a string so near() can compare it with the companion's dimension later.
        String dimension = level.dimension().identifier().toString();
        DeathWindows.Window window = WINDOWS.open(player.getUUID(), dimension, player.getX(), player.getY(),
                player.getZ(), now, config.windowTicks());

        // The items the death just scattered: they appeared this tick, on top of the body.
        // Stack-to-item decisions stay in the DeathWindows layer; entity reads stop here.
        double r = 1.0;
        // A box 2 blocks wide and 2.5 tall around the body. For a player at y=64 it covers y 63.5
        // to 66.
        AABB box = new AABB(player.getX() - r, player.getY() - 0.5, player.getZ() - r,
                player.getX() + r, player.getY() + 2.0, player.getZ() + r);
        List<DeathWindows.Candidate> candidates = new ArrayList<>();
        // tickCount <= 1 limits this to items spawned this tick or the one before, so loot already
        // lying nearby is not claimed.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box, e -> e.isAlive() && e.tickCount <= 1)) {
            candidates.add(new DeathWindows.Candidate(item.getUUID(), dimension, item.getX(), item.getY(), item.getZ(),
                    item.tickCount, item.getOwner() != null, item.getItem().getCount()));
        }
        // releaseContested is handed the candidates before claim is given the same list.
        WINDOWS.releaseContested(window, candidates, now);
        WINDOWS.claim(window, candidates, now);
    }

    private static boolean keepInventory(ServerLevel level) {
        return level.getGameRules().get(GameRules.KEEP_INVENTORY);
    }

    // ---- What the goal asks -------------------------------------------------------------------------

    /** True when this companion gathers at all - config, salvage chip, carry-bot default and its own toggle. */
    public static boolean gathers(CompanionEntity companion) {
        NeroCompanionConfig.Salvage config = NeroCompanionConfig.salvage();
        boolean chip = companion.activeChips().stream().anyMatch(c -> c.chip().equals(ChipKinds.SALVAGE.id()));
        return SalvageRules.gathers(config.enabled(), config.carryBotsByDefault(), companion.salvagesByDefault(), chip);
    }

    /**
     * The owner's active death window if this companion should gather from it now: the
     * window still has items, lies within gather range, the companion gathers, and the
     * owner's hold isn't full. Otherwise empty.
     */
    public static synchronized Optional<DeathWindows.Window> windowFor(CompanionEntity companion) {
        UUID owner = companion.ownerId();
        // An ownerless, inert or client-side companion never gathers.
        if (owner == null || !(companion.level() instanceof ServerLevel level) || companion.isInert()) {
            return Optional.empty();
        }
        Optional<DeathWindows.Window> window = WINDOWS.active(owner, now(level.getServer()));
        // A window whose items have all been taken or released gives nothing to do.
        if (window.isEmpty() || window.get().items().isEmpty()) {
            return Optional.empty();
        }
        String dimension = level.dimension().identifier().toString();
        if (!window.get().near(dimension, companion.getX(), companion.getY(), companion.getZ(), SalvageRules.GATHER_RANGE)
                || !gathers(companion)
                || SalvageHold.book(level.getServer()).isFull(owner)) {
            return Optional.empty();
        }
        return window;
    }

    /** Is the owner online and a death window open near this companion - keep the companion awake? */
    public static boolean keepsAwake(CompanionEntity companion, boolean ownerOnline) {
        // windowFor, and with it the class lock, is reached only while the owner is online.
        return ownerOnline && windowFor(companion).isPresent();
    }

    /** The nearest of this companion's owner's live drops in its window within gather range, or null. */
    @Nullable
    public static synchronized ItemEntity nearestTarget(CompanionEntity companion) {
        Optional<DeathWindows.Window> window = windowFor(companion);
        if (window.isEmpty() || !(companion.level() instanceof ServerLevel level)) {
            return null;
        }
        UUID owner = window.get().owner();
        ItemEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (UUID id : window.get().items()) {
            Entity entity = level.getEntity(id);
            if (!(entity instanceof ItemEntity item) || !item.isAlive()) {
                // An entity that has despawned, been picked up or unloaded is released from the
                // window.
                WINDOWS.release(owner, id); // gone: stop tracking it
                continue;
            }
            double d = companion.distanceToSqr(item);
            // Squared distances are compared, so the range limit is 24 * 24 = 576.
            if (d < bestSq && d <= SalvageRules.GATHER_RANGE * SalvageRules.GATHER_RANGE) {
                best = item;
                bestSq = d;
            }
        }
        return best;
    }

    /**
     * True when {@code item} is one of this companion's owner's drops. The single gate
     * every pickup passes through - a companion must never scoop up another player's
     * loot by proximity.
     */
    public static synchronized boolean isOwnersDrop(CompanionEntity companion, ItemEntity item) {
        UUID owner = companion.ownerId();
        // isAlive rejects an entity that was discarded but is still recorded in the window.
        return owner != null && item.isAlive() && WINDOWS.isOwners(owner, item.getUUID());
    }

    /** True when {@code item} is claimed by another player's death window. */
    public static synchronized boolean isAnotherPlayersDrop(CompanionEntity companion, ItemEntity item) {
        if (!(companion.level() instanceof ServerLevel level)) {
            return false;
        }
        // ownerId() may be null here. It is passed as it is.
        return WINDOWS.isClaimedByOther(companion.ownerId(), item.getUUID(), now(level.getServer()));
    }

    // ---- Pickup ---------------------------------------------------------------------------------------

    /**
     * Move an owner's drop - or the claimed part of it - into the salvage hold under
     * this companion. Returns false, leaving the drop where it lies, when it can't.
     */
    public static synchronized boolean pickUp(CompanionEntity companion, ItemEntity item) {
        UUID owner = companion.ownerId();
        UUID holder = companion.companionId();
        if (owner == null || holder == null || !(companion.level() instanceof ServerLevel level)
                || !isOwnersDrop(companion, item)) {
            return false;
        }
        MinecraftServer server = level.getServer();
        HoldBook<ItemStack> hold = SalvageHold.book(server);
        // Read before add(), so the alert below fires only for the pickup that opens the owner's
        // hold.
        boolean first = !hold.holdsFor(owner);
        // Minutes to ticks in long arithmetic: 5 minutes gives 5 * 60 * 20 = 6000 ticks.
        long holdTicks = NeroCompanionConfig.salvage().holdMinutes() * 60L * 20L;
        ItemStack lying = item.getItem();
        // Takes only the part of the stack this window claimed. Zero or less means none of it is
        // claimed, so the item is released and left lying.
        int take = DeathWindows.takeCount(WINDOWS.claimedCount(owner, item.getUUID()), lying.getCount());
        if (take <= 0) {
            WINDOWS.release(owner, item.getUUID());
            return false;
        }
        // The ground stack is copied and left untouched until the hold has accepted the copy.
        ItemStack taken = lying.copy();
        taken.setCount(take);
        if (!hold.add(owner, holder, taken, now(server), holdTicks, System.currentTimeMillis())) {
            // The hold refused it: the drop stays on the ground.
            return false;
        }
        WINDOWS.release(owner, item.getUUID());

        companion.level().playSound(null, companion.getX(), companion.getY(), companion.getZ(),
                ModSounds.SALVAGE_CHIME.get(), SoundSource.NEUTRAL, 0.6F, ModSounds.pitch(companion.getRandom()));
        // The whole stack was taken, so the entity goes. Otherwise it keeps a copy reduced by what
        // was taken.
        if (take >= lying.getCount()) {
            item.discard();
        } else {
            ItemStack rest = lying.copy();
            rest.shrink(take);
            item.setItem(rest);
        }
        if (first) {
            // Uses the hold's real expiry, clamped at 0. It falls back to the full hold time only
            // if no hold is found.
            long ticksLeft = hold.get(owner)
                    .map(h -> Math.max(0L, h.expiresAt() - now(server))).orElse(holdTicks);
            // Ticks to whole minutes, rounded up: 6000 gives 5, 6001 gives 6, 0 gives 0. The
            // result is capped at Integer.MAX_VALUE.
            CompanionAlerts.raise(server, owner, AlertText.Kind.SALVAGE_HELD, holder, companion.typeId(),
                    companion.companionName(), OptionalInt.of((int) Math.min(Integer.MAX_VALUE,
                            (ticksLeft + 1200L - 1L) / 1200L)), OptionalInt.empty());
            // The alert is raised even when the owner is offline. The action-bar message reaches
            // them only while online.
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            if (player != null) {
                player.sendSystemMessage(Component.translatable("message.nerocompanion.salvage.held",
                        companion.getDisplayName()), true);
            }
        }
        return true;
    }

    /**
     * Hand everything this companion holds for the player back to them. Returns true if
     * anything actually came out.
     */
    public static boolean returnTo(CompanionEntity companion, Player owner) {
        UUID holder = companion.companionId();
        if (holder == null || !(companion.level() instanceof ServerLevel level)) {
            return false;
        }
        List<ItemStack> items = SalvageHold.book(level.getServer()).returnTo(owner.getUUID(), holder);
        if (items.isEmpty()) {
            return false;
        }
        for (ItemStack stack : items) {
            // Each stack is copied before it goes into the inventory, so the list returned by the
            // hold is not changed.
            owner.getInventory().placeItemBackInInventory(stack.copy(), Prediction.SERVER_ONLY);
        }
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), ModSounds.SALVAGE_RETURN.get(),
                SoundSource.NEUTRAL, 0.8F, 1.0F);
        if (owner instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.translatable("message.nerocompanion.salvage.returned",
                    companion.getDisplayName()), true);
        }
        return true;
    }

    /**
     * While the owner is online, drop whatever this unit holds for them and has expired
     * on the ground at its feet. The world side lives here because {@link SalvageHold}
     * is storage only.
     */
    public static void dropIfExpired(CompanionEntity companion) {
        UUID owner = companion.ownerId();
        UUID holder = companion.companionId();
        if (owner == null || holder == null || !(companion.level() instanceof ServerLevel level)) {
            return;
        }
        HoldBook<ItemStack> book = SalvageHold.book(level.getServer());
        // Expired loot is dropped only while the owner is online. Until then it stays in the book.
        if (!book.heldBy(owner, holder) || level.getServer().getPlayerList().getPlayer(owner) == null) {
            return;
        }
        for (ItemStack stack : book.takeExpired(owner, holder, now(level.getServer()))) {
            ItemEntity drop = new ItemEntity(level, companion.getX(), companion.getY() + 0.25, companion.getZ(),
                    stack.copy());
            // The standard pickup delay, so the drop is not picked up in the same tick it appears.
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
        }
    }

    // ---- Lifecycle ----------------------------------------------------------------------------------

    /** Forget the owner's death window and pending death; their held loot stays in the book. */
    public static synchronized void forgetOwner(UUID owner) {
        // Holds are not touched here.
        WINDOWS.forget(owner);
        DEAD_SEEN.remove(owner);
    }

    /** True while this player has a death window or an unanswered death in memory. */
    public static synchronized boolean holdsInMemory(UUID owner) {
        return WINDOWS.holds(owner) || DEAD_SEEN.contains(owner);
    }

    /** Server shutdown: clear the in-memory windows; holds are persisted separately. */
    public static synchronized void serverStopped() {
        WINDOWS.clear();
        DEAD_SEEN.clear();
    }
}
