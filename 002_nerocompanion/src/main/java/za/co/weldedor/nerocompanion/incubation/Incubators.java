package za.co.weldedor.nerocompanion.incubation;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.authority.Decision;
import za.co.weldedor.nerocompanion.authority.OwnerAuthority;
import za.co.weldedor.nerocompanion.charge.ChargingPadBlock;
import za.co.weldedor.nerocompanion.charge.CompanionBayBlock;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.item.CompanionDeployer;
import za.co.weldedor.nerocompanion.item.ScrapEggItem;
import za.co.weldedor.nerocompanion.progression.CompanionProgress;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.registry.ModItems;
import za.co.weldedor.nerocompanion.registry.ModParticles;
import za.co.weldedor.nerocompanion.registry.ModSounds;
import za.co.weldedor.nerocompanion.scheduler.CapPolicy;
import za.co.weldedor.nerocompanion.scheduler.RegionKey;

/**
 * The incubation feature's orchestrator: the per-server incubation store, a
 * per-incubator retry clock, a two-step evict/take prompt, and the hatching
 * hand-off to {@link CompanionDeployer}. A hatched companion is homed at its
 * incubator and spawned one block above it.
 */
public final class Incubators {
    /** Scrapling — the incubator's single built-in egg. */
    public static final Identifier SCRAPLING_TYPE =
            Identifier.fromNamespaceAndPath("nerocompanion", "scrapling");
    /**
     * Counts the eggs a player has in incubators, not eggs carried as items.
     */
    public static final int MAX_EGGS_PER_PLAYER = 4;
    /** Retry cadence when a hatch attempt is capped or fails (30 s). */
    public static final int RETRY_TICKS = 20 * 30;

    public enum Placed {
        PLACED("message.nerocompanion.scrap_egg.placed"),
        PROGRESS("message.nerocompanion.scrap_egg.progress"),
        OCCUPIED("message.nerocompanion.scrap_egg.occupied"),
        TOO_MANY("message.nerocompanion.scrap_egg.too_many"),
        NOT_ALLOWED("message.nerocompanion.scrap_egg.not_allowed"),
        NOT_INCUBATOR("message.nerocompanion.scrap_egg.not_incubator");

        private final String key;

        Placed(String key) { this.key = key; }

        public String key() { return key; }

        /**
         * Every outcome except PLACED leaves the player's stack untouched.
         */
        public boolean consumed() { return this == PLACED; }
    }

    private static WeakReference<MinecraftServer> cachedServer = new WeakReference<>(null);
    @Nullable private static IncubatorStore cachedStore;
    /**
     * Kept in memory only. After a restart every ready egg is retried on its first tick.
     */
    private static final Map<HomePos, Long> NEXT_TRY = new HashMap<>();
    /**
     * Holds incubators whose owner already got the cap notice. It is cleared on hatch, eviction,
     * take-back or removal, so the notice is sent once per waiting period.
     */
    private static final Set<HomePos> TOLD = new HashSet<>();
    /**
     * A player has at most one pending prompt, and a newer prompt replaces it.
     */
    private static final Map<UUID, Prompt> PROMPTS = new HashMap<>();

    private record Prompt(HomePos at, long time) { }

    private Incubators() { }

    public static boolean isIncubator(BlockState state) {
        Block block = state.getBlock();
        return block instanceof ChargingPadBlock || block instanceof CompanionBayBlock;
    }

    private static synchronized IncubatorStore store(MinecraftServer server) {
        // The cache is keyed on server identity and held weakly, so a stopped server is not kept
        // alive. Retry, notice and prompt state is keyed by positions in the old store, so a new
        // server wipes all three.
        if (cachedServer.get() != server || cachedStore == null) {
            cachedServer = new WeakReference<>(server);
            cachedStore = IncubatorStore.get(server);
            NEXT_TRY.clear();
            TOLD.clear();
            PROMPTS.clear();
        }
        return cachedStore;
    }

    public static Optional<Incubation> at(ServerLevel level, BlockPos pos) {
        return store(level.getServer()).at(HomePos.of(level, pos));
    }

    /**
     * Attempt to place {@code egg} on the incubator at {@code pos}. An occupied
     * incubator reports progress to its egg's owner and is occupied for anyone
     * else. Callers consume the stack only for {@code PLACED}.
     */
    public static Placed place(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack egg) {
        if (!isIncubator(level.getBlockState(pos))) return Placed.NOT_INCUBATOR;
        IncubatorStore store = store(level.getServer());
        HomePos at = HomePos.of(level, pos);
        Optional<Incubation> existing = store.at(at);
        if (existing.isPresent()) {
            // Checked before the permission test, so the egg's owner still gets a progress report
            // even where they may no longer use the block.
            return existing.get().owner().equals(player.getUUID()) ? Placed.PROGRESS : Placed.OCCUPIED;
        }
        if (OwnerAuthority.playerMayUse(player, level, pos).denied()) return Placed.NOT_ALLOWED;
        // Eggs whose incubator is gone must not count against the limit:
        // sweep this player's orphans before counting their eggs.
        sweepOrphans(level.getServer(), player.getUUID());
        // The cap counts only eggs still in the store for this player. The orphan sweep above runs
        // first, so eggs on vanished incubators (in loaded chunks) no longer count.
        if (store.placedBy(player.getUUID()).size() >= MAX_EGGS_PER_PLAYER) return Placed.TOO_MANY;
        // The egg's already elapsed ticks carry over into the new incubation.
        store.put(at, Incubation.start(player.getUUID(), ScrapEggItem.carriedTicks(egg)));
        level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6f, 0.7f);
        return Placed.PLACED;
    }

    /**
     * Tick hook for one incubator: feed the ticks to its egg and, once it is
     * ready, attempt to hatch, retrying no sooner than {@link #RETRY_TICKS}
     * after a failed attempt.
     */
    public static void tick(ServerLevel level, BlockPos pos, int ticks) {
        IncubatorStore store = store(level.getServer());
        // With no eggs anywhere, the tick returns early and creates no position key for each
        // incubator.
        if (store.isEmpty()) return;
        HomePos at = HomePos.of(level, pos);
        Incubation egg = store.at(at).orElse(null);
        if (egg == null) return;
        // The advanced egg is saved before any hatch attempt. An egg that becomes ready on this
        // tick tries to hatch on the same tick rather than the next.
        if (!egg.ready()) {
            Incubation next = egg.advance(ticks);
            store.put(at, next);
            if (!next.ready()) return;
            egg = next;
        }
        long now = level.getGameTime();
        Long next = NEXT_TRY.get(at);
        // No entry means try now. A failure at game time 1000 blocks further attempts until 1600.
        if (next != null && now < next) return;
        if (!hatch(level, pos, at, egg)) NEXT_TRY.put(at, now + RETRY_TICKS);
    }

    /**
     * Spawn the companion from a full egg. Returns {@code false} (egg stays
     * put, one concise message for a cap) when the owner is offline, a cap
     * denies it, or the deploy fails; the incubation is dropped only once the
     * companion really exists.
     */
    private static boolean hatch(ServerLevel level, BlockPos pos, HomePos at, Incubation egg) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(egg.owner());
        // An offline owner counts as a failed attempt, so the egg waits and is retried on the 30 s
        // cadence.
        if (owner == null) return false;
        CompanionRecord record = CompanionDeployer.freshRecord(level, SCRAPLING_TYPE, owner);
        RegionKey region = RegionKey.ofBlock(level.dimension().identifier().toString(),
                pos.getX(), pos.getZ());
        Decision caps = CapPolicy.canDeploy(Recovery.caps(level.getServer()), owner.getUUID(),
                record.companionId(), region, NeroCompanionConfig.limits());
        if (caps.denied()) {
            // add() is true only the first time, so a repeatedly capped egg messages its owner
            // once.
            if (TOLD.add(at)) {
                owner.sendSystemMessage(Component.translatable(
                        "message.nerocompanion.scrap_egg.waiting"), true);
            }
            return false;
        }
        CompanionDeployer.Result result = CompanionDeployer.tryDeploy(
                level, owner, pos.above(), record, false);
        CompanionEntity scrapling = result.companion();
        // A refused or failed deploy leaves the incubation in place for the next retry.
        if (scrapling == null) return false;
        // The home is set before the incubation is dropped, so the new companion is tied to this
        // incubator.
        scrapling.setHome(at);
        store(level.getServer()).remove(at);
        NEXT_TRY.remove(at);
        TOLD.remove(at);
        // Hatch effects: the chirp, a small scrap puff, and the empty shell.
        level.playSound(null, pos, ModSounds.SCRAPLING_HATCH.get(), SoundSource.NEUTRAL, 0.8f,
                ModSounds.pitch(level.getRandom()));
        level.sendParticles(ModParticles.SCRAP_PUFF.get(), pos.getX() + 0.5, pos.getY() + 1.1,
                pos.getZ() + 0.5, 3, 0.2, 0.1, 0.2, 0.01);
        Block.popResource(level, pos.above(), new ItemStack(ModItems.SCRAP_SHELL.get()));
        owner.sendSystemMessage(Component.translatable(
                "message.nerocompanion.scrap_egg.hatched"), true);
        CompanionProgress.hatched(level.getServer(), owner.getUUID());
        return true;
    }

    /**
     * Empty-hand use on an incubator. Returns {@code false} when it holds no
     * egg. The egg's owner first sees its progress, and a confirmed second use
     * takes the egg back. Anyone else who may use the incubator is asked to
     * confirm, and a confirmed second use evicts the egg; everyone else gets
     * the occupied notice.
     */
    public static boolean onEmptyHandUse(ServerLevel level, BlockPos pos, ServerPlayer player) {
        IncubatorStore store = store(level.getServer());
        if (store.isEmpty()) return false;
        HomePos at = HomePos.of(level, pos);
        Incubation egg = store.at(at).orElse(null);
        if (egg == null) return false;
        long now = level.getGameTime();
        if (!egg.owner().equals(player.getUUID())) {
            // A non-owner allowed to use the incubator evicts the egg, dropped
            // above it, after a confirmed second use.
            if (OwnerAuthority.playerMayUse(player, level, pos).denied()) {
                player.sendSystemMessage(Component.translatable(Placed.OCCUPIED.key()), true);
                return true;
            }
            // Any use consumes the pending prompt. A use that does not confirm arms a fresh one at
            // this position and time.
            Prompt prior = PROMPTS.remove(player.getUUID());
            if (prior != null && EggPrompts.confirms(prior.at(), prior.time(), at, now)) {
                store.remove(at);
                NEXT_TRY.remove(at);
                TOLD.remove(at);
                // The evicted egg keeps its elapsed ticks and drops above the incubator rather
                // than going to the evicting player.
                Block.popResource(level, pos.above(), ScrapEggItem.withTicks(
                        ScrapEggItem.newStack(), egg.elapsedTicks()));
                player.sendSystemMessage(Component.translatable(
                        "message.nerocompanion.scrap_egg.evicted"), true);
                return true;
            }
            PROMPTS.put(player.getUUID(), new Prompt(at, now));
            player.sendSystemMessage(Component.translatable(
                    "message.nerocompanion.scrap_egg.evict_confirm"), true);
            return true;
        }
        // The owner's first use reports progress and arms the prompt. Only a confirming second use
        // takes the egg back.
        Prompt last = PROMPTS.remove(player.getUUID());
        if (last != null && EggPrompts.confirms(last.at(), last.time(), at, now)) {
            store.remove(at);
            NEXT_TRY.remove(at);
            TOLD.remove(at);
            ItemStack stack = ScrapEggItem.withTicks(ScrapEggItem.newStack(), egg.elapsedTicks());
            player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
            player.sendSystemMessage(Component.translatable(
                    "message.nerocompanion.scrap_egg.taken"), true);
            return true;
        }
        PROMPTS.put(player.getUUID(), new Prompt(at, now));
        player.sendSystemMessage(Component.translatable(
                "message.nerocompanion.scrap_egg.inspect", Math.round(egg.progress() * 100f)), true);
        return true;
    }

    /**
     * The incubator block is gone: drop its egg as a stack carrying the
     * elapsed ticks. No-op at a position with no egg.
     */
    public static void incubatorRemoved(ServerLevel level, BlockPos pos) {
        IncubatorStore store = store(level.getServer());
        if (store.isEmpty()) return;
        HomePos at = HomePos.of(level, pos);
        // Retry and notice state is cleared only when an egg was actually there.
        store.remove(at).ifPresent(egg -> {
            NEXT_TRY.remove(at);
            TOLD.remove(at);
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    ScrapEggItem.withTicks(ScrapEggItem.newStack(), egg.elapsedTicks()));
        });
    }

    /**
     * Drops the player's eggs whose position is loaded but no longer holds an
     * incubator.
     */
    private static void sweepOrphans(MinecraftServer server, UUID player) {
        List<HomePos> placed = store(server).placedBy(player);
        for (HomePos at : placed) {
            for (ServerLevel level : server.getAllLevels()) {
                // Unloaded positions are skipped, so the sweep never loads chunks. Eggs there keep
                // counting toward the cap.
                if (at.isIn(level) && level.isLoaded(at.pos())
                        && !isIncubator(level.getBlockState(at.pos()))) {
                    incubatorRemoved(level, at.pos());
                }
            }
        }
    }

    /**
     * Forgets all of the player's eggs along with their retry and prompt
     * state; returns the store's result.
     */
    public static int forgetOwner(MinecraftServer server, UUID player) {
        IncubatorStore store = store(server);
        // Uses the same monitor as store() and serverStopped(), so the per-position maps are not
        // cleared mid-update.
        synchronized (Incubators.class) {
            for (HomePos at : store.placedBy(player)) {
                NEXT_TRY.remove(at);
                TOLD.remove(at);
            }
            PROMPTS.remove(player);
        }
        return store.forgetOwner(player);
    }

    /**
     * Drops the store reference and all transient state, so nothing carries over into the next
     * server.
     */
    public static synchronized void serverStopped() {
        cachedServer = new WeakReference<>(null);
        cachedStore = null;
        NEXT_TRY.clear();
        TOLD.clear();
        PROMPTS.clear();
    }
}
