package za.co.weldedor.nerocompanion.network;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.charge.CompanionBayBlockEntity;
import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.chip.ChipItem;
import za.co.weldedor.nerocompanion.chip.ChipKind;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.chip.ChipValidation;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.entity.Bond;
import za.co.weldedor.nerocompanion.entity.ChipStack;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.ChipCategory;
import za.co.weldedor.nerocompanion.hud.HudBoard;
import za.co.weldedor.nerocompanion.look.LookKind;
import za.co.weldedor.nerocompanion.look.LookService;
import za.co.weldedor.nerocompanion.menu.CompanionMenu;
import za.co.weldedor.nerocompanion.menu.MenuOpener;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.registry.ModItems;
import za.co.weldedor.nerocompanion.scheduler.CompanionIndex;

/**
 * The server half of every player-initiated GUI action. Each action is guarded in the same order:
 * fake players are refused → rate limit → find the companion by UUID (it may be in any dimension the
 * entity-id index sees) → ownership → inert gate → range. Only then is the action performed, and
 * every outcome is sent back in the one shape ({@link Payloads.Feedback}).
 *
 * <p>This class owns <em>when</em> an action is allowed; the <em>logic</em> lives elsewhere: mode
 * refusal in {@link CompanionEntity#trySetMode}, chip rules in {@link CompanionEntity#insertChip},
 * recovery in {@link Recovery}. Rename is the one asynchronous path — name filtering round-trips
 * through a future — so it re-checks ownership on the server thread before acting.
 */
public final class ServerActions {

    private ServerActions() {}

    /** The GUI fails closed outside this many blocks of a companion. */
    public static final double SCREEN_RANGE = 64.0;

    /** Rate limiter shared by every client-originated action. */
    private static final RateLimiter LIMITER = new RateLimiter();

    // ---- plumbing ----

    /** Server stopped: all limiter history is dropped. */
    public static void serverStopped() {
        // Limiter history is stamped with server tick counts, which are only meaningful for the
        // server that recorded them.
        LIMITER.clear();
    }

    /** Fake players are refused before the limiter ever sees them. */
    private static boolean admit(ServerPlayer player, String action) {
        if (Services.ENTITIES.isFakePlayer(player)) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        // A missing server refuses the action. The limiter is keyed by player and action name and
        // measured in server ticks, so each action has its own allowance.
        return server != null && LIMITER.allow(player.getUUID(), action, server.getTickCount());
    }

    /** The limiter gate for link requests, keyed by the requesting player. */
    public static boolean admitLink(MinecraftServer server, UUID player) {
        // Link requests have their own limiter entry point; a null server or player is refused.
        return server != null && player != null && LIMITER.allowLink(player, server.getTickCount());
    }

    /**
     * Resolve a companion from any dimension via the id index — and verify it is not removed and still
     * carries the requested companion id, so a stale handle is never handed back to an action.
     */
    @Nullable
    public static CompanionEntity find(MinecraftServer server, UUID companionId) {
        // The index yields only an entity id. The loop below still has to find which loaded level
        // holds that entity.
        Optional<UUID> entityId = CompanionIndex.forServer(server).entityOf(companionId);
        if (entityId.isEmpty()) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            // The companion-id check rejects an entity that sits at the indexed id but is a
            // different companion.
            if (level.getEntity(entityId.get()) instanceof CompanionEntity c && !c.isRemoved()
                    && companionId.equals(c.companionId())) {
                return c;
            }
        }
        return null;
    }

    /** Same level, within {@link #SCREEN_RANGE}. */
    private static boolean near(ServerPlayer player, CompanionEntity companion) {
        // Squared distances avoid a square root: 64 blocks compares against 4096. A companion in
        // another level is never near.
        return companion.level() == player.level() && companion.distanceToSqr(player) <= SCREEN_RANGE * SCREEN_RANGE;
    }

    /**
     * Find a companion, owned by this player, passing the inert gate — or Feedback-deny and return
     * {@code null}. {@code screenScoped} parameterises the range gate: in-GUI actions fail closed
     * outside {@link #SCREEN_RANGE}, while mode changes and recall waive it.
     */
    @Nullable
    private static CompanionEntity owned(ServerPlayer player, UUID companionId, boolean screenScoped) {
        MinecraftServer server = player.level().getServer();
        CompanionEntity companion = server == null ? null : find(server, companionId);
        // With no companion, every later argument is false, so the gate gets a consistent picture
        // rather than a null.
        Optional<String> denial = ActionGate.check(
                companion != null, companion != null && companion.isOwnedBy(player),
                companion != null && companion.isInert(), screenScoped, companion != null && near(player, companion));
        if (denial.isPresent()) {
            // Only the owner gets the denial through the companion's open screen.
            boolean mine = companion != null && companion.isOwnedBy(player);
            reply(player, mine ? companion : null, Payloads.Feedback.deny(denial.get()));
            return null;
        }
        return companion;
    }

    /**
     * Answer an action: through the open GUI when it is about the companion the player is looking at;
     * otherwise refusals with a key go to the action bar.
     */
    public static void reply(ServerPlayer player, @Nullable CompanionEntity companion, Payloads.Feedback feedback) {
        // A snapshot is sent only when the open menu shows this same companion. Any other open
        // screen falls through to the action bar.
        if (companion != null && player.containerMenu instanceof CompanionMenu menu
                && companion.companionId() != null && companion.companionId().equals(menu.companionId())) {
            Services.NETWORK.sendToPlayer(player, snapshot(companion, player, feedback));
            return;
        }
        // Without a matching screen, successes and keyless refusals are dropped silently.
        if (!feedback.ok() && !feedback.key().isEmpty()) {
            player.sendSystemMessage(Feedbacks.component(feedback), true);
        }
    }

    // ---- actions ----

    /** Mode set (GUI button). All refusals live in {@link CompanionEntity#trySetMode}. */
    public static void setMode(Payloads.SetMode p, ServerPlayer player) {
        if (!admit(player, "set_mode")) {
            return;
        }
        // False waives the range gate, so a mode can be set from any distance or dimension.
        CompanionEntity c = owned(player, p.companionId(), false);
        if (c != null) {
            reply(player, c, c.trySetMode(p.mode(), player, p.comeHere()));
        }
    }

    /**
     * Rename via the vanilla text-filter round-trip. Validation is immediate; the filter result is
     * not, so the companion and its ownership are re-checked on the server thread before the name lands.
     */
    public static void rename(Payloads.Rename p, ServerPlayer player) {
        if (!admit(player, "rename")) {
            return;
        }
        CompanionEntity c = owned(player, p.companionId(), true);
        MinecraftServer server = player.level().getServer();
        if (c == null || server == null) {
            return;
        }
        // An empty cleaned name skips the filter and counts as not filtered.
        String cleaned = RenameRules.clean(p.name());
        (cleaned.isEmpty()
                        ? CompletableFuture.completedFuture(false)
                        : player.getTextFilter()
                                .processStreamMessage(cleaned)
                                .thenApply(FilteredText::isFiltered))
                // Fail closed: if filtering fails, the name is treated as filtered.
                .exceptionally(t -> true)
                .<Boolean>thenAcceptAsync(filtered -> {
                    // This runs on the server thread after the filter returns. The companion may
                    // have been removed or changed hands meanwhile; that case drops the rename
                    // without a reply.
                    if (c.isRemoved() || !c.isOwnedBy(player)) {
                        return;
                    }
                    // The predicate ignores its argument. The verdict was already computed for
                    // exactly this cleaned string.
                    RenameRules.Result result = RenameRules.decide(c.companionName(), cleaned, s -> filtered);
                    if (result.outcome() == RenameRules.Outcome.RENAMED
                            || result.outcome() == RenameRules.Outcome.CLEARED) {
                        c.setCompanionName(result.name());
                    }
                    boolean ok = result.outcome() == RenameRules.Outcome.RENAMED
                            || result.outcome() == RenameRules.Outcome.CLEARED;
                    // The resulting name, when present, is the one substitution argument.
                    reply(
                            player,
                            c,
                            new Payloads.Feedback(
                                    ok, result.outcome().key(), result.name().map(List::of).orElse(List.of())));
                }, server);
    }

    /** Chip install (main-hand item) or removal (slot index) — whichever this {@code insert} asks for. */
    public static void chipEdit(Payloads.ChipEdit p, ServerPlayer player) {
        if (!admit(player, "chip_edit")) {
            return;
        }
        CompanionEntity c = owned(player, p.companionId(), true);
        if (c == null) {
            return;
        }
        if (p.insert()) {
            ItemStack held = player.getMainHandItem();
            if (!(held.getItem() instanceof ChipItem chip)) {
                reply(player, c, Payloads.Feedback.deny("gui.nerocompanion.reason.empty_hand"));
                return;
            }
            // The name is read before the shrink. A one-item stack is empty afterwards and would
            // no longer name the chip.
            Component name = held.getHoverName();
            ChipValidation.Result result = c.insertChip(chip, p.slot());
            if (result.ok()) {
                // The item is consumed only after the insert succeeded; a refused insert leaves
                // the hand unchanged.
                held.shrink(1);
                reply(player, c, Payloads.Feedback.ok("gui.nerocompanion.chip.installed", name.getString()));
            } else {
                reply(player, c, feedback(c, result));
            }
            return;
        }
        ChipStack removed = c.removeChip(p.slot());
        // A null removal means the slot held nothing, and nothing is returned to the player.
        if (removed == null) {
            reply(player, c, Payloads.Feedback.deny("gui.nerocompanion.reason.chip_slot_empty"));
            return;
        }
        // The removed chip comes back as the item of its kind and tier; an unknown kind yields nothing.
        Item item = ChipKinds.byId(removed.chip())
                .map(kind -> ModItems.chip(kind, removed.tier()))
                .orElse(null);
        boolean dropped = false;
        if (item != null) {
            ItemStack stack = new ItemStack(item);
            // A full inventory refuses the add. The stack then goes through
            // placeItemBackInInventory, which drops what cannot fit at the player, and the reply
            // says dropped.
            if (!player.getInventory().add(stack)) {
                player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
                dropped = true;
            }
        }
        reply(
                player,
                c,
                dropped
                        ? Payloads.Feedback.ok("gui.nerocompanion.chip.dropped")
                        : Payloads.Feedback.ok("gui.nerocompanion.chip.removed"));
    }

    /**
     * Recall from any dimension (by UUID). A recall closes the requester's companion screen, so the
     * feedback goes to the action bar rather than through {@link #reply}.
     */
    public static void recall(Payloads.Recall p, ServerPlayer player) {
        if (!admit(player, "recall")) {
            return;
        }
        CompanionEntity c = owned(player, p.companionId(), false);
        if (c == null) {
            return;
        }
        // Whether a companion screen was open is taken before the recall, and only that screen is
        // closed afterwards.
        boolean screen = player.containerMenu instanceof CompanionMenu;
        c.recall(player, null);
        if (screen) {
            player.closeContainer();
        }
        // Sent to the action bar because the screen the feedback would travel through has just
        // been closed.
        player.sendSystemMessage(Component.translatable("gui.nerocompanion.recalled"), true);
    }

    /**
     * Park or un-park a companion at a bay; the bay answers by sending the viewer a fresh snapshot.
     * The bay's distance is checked here on the server.
     */
    public static void parkUnpark(Payloads.ParkUnpark p, ServerPlayer player) {
        if (!admit(player, "park_unpark")) {
            return;
        }
        // The bay's own reach check stands in for the companion range gate. Park checks ownership
        // itself, and neither path passes the inert gate here.
        CompanionBayBlockEntity bay = bayInReach(player, p.bay());
        if (bay == null) {
            return;
        }
        Payloads.Feedback result;
        if (p.park()) {
            MinecraftServer server = player.level().getServer();
            CompanionEntity c = server == null ? null : find(server, p.companionId());
            if (c == null || !c.isOwnedBy(player)) {
                result = Payloads.Feedback.deny(
                        c == null ? "gui.nerocompanion.reason.not_live" : "gui.nerocompanion.reason.not_owner");
            } else if (c.level() != player.level()) {
                result = Payloads.Feedback.deny("gui.nerocompanion.reason.bay_far");
            } else {
                result = bay.park(player, c);
            }
        } else {
            // Unpark passes just the id, so the bay decides whether this player may take it.
            result = bay.unpark(player, p.companionId());
        }
        // Every park or unpark outcome, including the denials above, reaches the player through
        // the bay snapshot.
        bay.sendSnapshot(player, result);
    }

    /** Reclaim a lost companion at a bay in reach; the outcome rides the bay snapshot. */
    public static void reclaim(Payloads.Reclaim p, ServerPlayer player) {
        if (!admit(player, "reclaim")) {
            return;
        }
        CompanionBayBlockEntity bay = bayInReach(player, p.bay());
        if (bay == null) {
            return;
        }
        bay.sendSnapshot(player, Recovery.reclaim(player, p.companionId()));
    }

    /** Skin / hat selection, decided by {@link LookService#apply}. */
    public static void applySkin(Payloads.ApplySkin p, ServerPlayer player) {
        if (!admit(player, "apply_skin")) {
            return;
        }
        CompanionEntity c = owned(player, p.companionId(), true);
        if (c != null) {
            reply(player, c, LookService.apply(player, c, p.hat(), p.id()));
        }
    }

    /**
     * Open the companion's GUI without walking to it. A companion that isn't loaded is owned per its
     * live ledger entry and gets an away snapshot.
     */
    public static void openCompanion(Payloads.OpenCompanion p, ServerPlayer player) {
        if (!admit(player, "open_companion")) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        CompanionEntity c = find(server, p.companionId());
        // The ledger owner counts only for an entry in the LIVE state.
        Optional<UUID> owner = Recovery.book(server).get(p.companionId())
                .filter(e -> e.is(LedgerEntry.State.LIVE))
                .map(LedgerEntry::owner);
        // A loaded entity's own ownership takes precedence. The ledger is consulted only when the
        // entity isn't found.
        boolean mine =
                c != null ? c.isOwnedBy(player) : owner.isPresent() && owner.get().equals(player.getUUID());
        if (!mine) {
            player.sendSystemMessage(Component.translatable("gui.nerocompanion.reason.not_owner"), true);
            return;
        }
        // When no menu opens, no snapshot is sent.
        if (MenuOpener.open(player, CompanionMenu.provider(p.companionId())).isEmpty()) {
            return;
        }
        Services.NETWORK.sendToPlayer(player,
                c != null ? snapshot(c, player, Payloads.Feedback.NONE)
                        : awaySnapshot(server, player, p.companionId()));
    }

    /**
     * The snapshot while the companion isn't loaded: type, name, mode, energy and bond come from the
     * viewer's HUD entry; everything else is empty, and the companion is flagged as far away.
     */
    private static Payloads.CompanionSnapshot awaySnapshot(MinecraftServer server, ServerPlayer viewer, UUID companionId) {
        // With no HUD entry, the snapshot falls back to no type, an empty name, SLEEP and zero
        // energy.
        Payloads.HudEntry beacon = HudBoard.forServer(server).entriesFor(viewer.getUUID()).stream()
                .filter(e -> e.companionId().equals(companionId))
                .findFirst().orElse(null);
        java.util.List<Payloads.ModeState> modes = new java.util.ArrayList<>();
        for (CompanionMode m : EnumSet.allOf(CompanionMode.class)) {
            // Every mode reads as available (reason 0), since the chassis is not known while the
            // companion is away.
            modes.add(new Payloads.ModeState(m, 0, java.util.Optional.empty()));
        }
        // Energy is the HUD percentage over a capacity of 100, so 37 percent shows as 37 of 100.
        // Flags carry only 8, out of range, without the 1 bit every live snapshot sets.
        return new Payloads.CompanionSnapshot(companionId,
                beacon == null ? Optional.empty() : beacon.type(),
                beacon == null ? "" : beacon.name(),
                0,
                beacon == null ? CompanionMode.SLEEP : beacon.mode(),
                modes,
                beacon == null ? 0L : beacon.energyPct(),
                100L, 0L, 0L, 0L,
                beacon == null ? 0 : beacon.bondLevel(), -1,
                0, 0, java.util.List.of(), Optional.empty(), Optional.empty(), java.util.List.of(), java.util.List.of(), 8,
                Payloads.Feedback.NONE);
    }

    @Nullable
    private static CompanionBayBlockEntity bayInReach(ServerPlayer player, BlockPos pos) {
        // Reach is measured to the block's centre: 8 blocks, compared squared against 64.
        double reach = 8.0;
        // isLoaded is tested before getBlockEntity, so the lookup is only attempted in a loaded
        // chunk.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > reach * reach
                || !player.level().isLoaded(pos)
                || !(player.level().getBlockEntity(pos) instanceof CompanionBayBlockEntity bay)) {
            // Too far, unloaded and not a bay all report the same bay_far reason.
            player.sendSystemMessage(Component.translatable("gui.nerocompanion.reason.bay_far"), true);
            return null;
        }
        return bay;
    }

    // ---- shared copy ----

    /**
     * A refused chip insert as a sendable verdict — reason key plus substitution args.
     *
     * <p>Substitutions marked with {@code @} are themselves lang keys: the chassis category set and
     * the clashing exclusive kind are translated on the receiving side.
     */
    public static Payloads.Feedback feedback(CompanionEntity c, ChipValidation.Result result) {
        return switch (result.outcome()) {
            case WRONG_CATEGORY -> Payloads.Feedback.deny(
                    result.outcome().reasonKey(), "@" + categoriesKey(c.chassis().categories()));
            case EXCLUSIVE -> Payloads.Feedback.deny(
                    result.outcome().reasonKey(),
                    // The clashing kind as a lang key built from its registry path.
                    "@chip.nerocompanion.kind." + result.clash().map(id -> id.getPath()).orElse("unknown"));
            default -> Payloads.Feedback.deny(result.outcome().reasonKey());
        };
    }

    /**
     * The reason as a chat/overlay component — built from the same {@link #feedback} verdict the GUI
     * lane carries.
     */
    public static Component reason(CompanionEntity c, ChipValidation.Result result) {
        return Feedbacks.component(feedback(c, result));
    }

    /**
     * The lang key naming an exact chassis category set: the category ids in enum order, joined by
     * underscores, or {@code none} for the empty set.
     */
    public static String categoriesKey(Set<ChipCategory> categories) {
        List<String> ids = new ArrayList<>();
        for (ChipCategory category : ChipCategory.values()) { // enum order keeps the key stable
            if (categories.contains(category)) {
                ids.add(category.id());
            }
        }
        // Ids are in enum order, so the key is the same whatever order the set iterates in. With
        // category ids x and y, the key ends "x_y"; the empty set gives
        // "chip.nerocompanion.categories.none".
        return "chip.nerocompanion.categories." + (ids.isEmpty() ? "none" : String.join("_", ids));
    }

    // ---- the one read: assemble the full record for the GUI ----

    /** The authoritative record for the GUI: identity, mode, availability, power, alerts. */
    public static Payloads.CompanionSnapshot snapshot(
            CompanionEntity c, ServerPlayer viewer, Payloads.Feedback feedback) {
        ChipValidation.Chassis chassis = c.chassis();

        // Mode state: 0 available, 1 not possible on this chassis, 2 needs the unlocking chip.
        List<Payloads.ModeState> modes = new ArrayList<>();
        for (CompanionMode mode : CompanionMode.values()) {
            int reason = 0;
            Optional<Identifier> chip = Optional.empty();
            if (!c.supportsMode(mode)) {
                Optional<ChipKind> unlocker = ChipEffects.unlockerOf(mode);
                // Reason 2 is used only when the unlocking chip's category fits this chassis. A
                // mode with no unlocker, or with one the chassis can't take, is reason 1.
                if (unlocker.isPresent() && chassis.categories().contains(unlocker.get().category())) {
                    reason = 2;
                    // The hint names the tier-1 item of the unlocking kind.
                    chip = Optional.of(Identifier.fromNamespaceAndPath(
                            "nerocompanion", unlocker.get().itemName(1)));
                } else {
                    reason = 1;
                }
            }
            modes.add(new Payloads.ModeState(mode, reason, chip));
        }

        int mask = 0;
        for (ChipCategory category : chassis.categories()) {
            // One bit per category ordinal: categories with ordinals 0 and 2 give 0b101, which is
            // 5. Reordering the enum changes what the bits mean.
            mask |= 1 << category.ordinal();
        }
        List<Payloads.ChipView> chips = new ArrayList<>();
        for (ChipStack chip : c.chips()) {
            chips.add(new Payloads.ChipView(chip.chip(), chip.tier()));
        }

        // Flags: 1 always set, 2 low battery, 4 inactive, 8 out of range, 0x10 charging.
        int flags = 1;
        if (c.energy().isLow(NeroCompanionConfig.limits().lowBatteryPercent())) {
            flags |= 2;
        }
        // A companion with no stored energy is marked inactive even when its mode is not SLEEP.
        if (c.effectiveMode() == CompanionMode.SLEEP || c.energy().isEmpty()) {
            flags |= 4;
        }
        if (!near(viewer, c)) {
            flags |= 8;
        }
        if (c.isCharging()) {
            flags |= 0x10;
        }

        // Only the first two drain entries are sent.
        long[] drains = c.drains();
        // Level and points-to-next come from the same point count, so the two always agree.
        int points = c.bondPoints();
        return new Payloads.CompanionSnapshot(
                c.companionId(),
                Optional.of(c.typeId()),
                c.companionName().orElse(""),
                c.trait(),
                c.mode(),
                modes,
                c.energy().stored(),
                c.energy().capacity(),
                drains[0],
                drains[1],
                c.chargingFePerTick(),
                Bond.level(points),
                Bond.pointsToNext(points),
                chassis.slots(),
                mask,
                chips,
                c.skin(),
                c.hat(),
                LookService.unlocked(viewer, c, LookKind.SKIN),
                LookService.unlocked(viewer, c, LookKind.HAT),
                flags,
                feedback);
    }

}
