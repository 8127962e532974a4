package za.co.weldedor.nerocompanion.link;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.alert.AlertText;
import za.co.weldedor.nerocompanion.alert.CompanionAlerts;
import za.co.weldedor.nerocompanion.bond.BondEvents;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.link.LinkModuleInfo;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;

/**
 * Owns the "nerocompanion" module on NeroLink. State assembly lives in
 * {@link CompanionLinkSnapshots}; live companion management is the link action
 * in {@link CompanionLinkActions}.
 */
public final class CompanionLinkModule {

    public static final String MODULE_ID = "nerocompanion";
    /** The module's snapshot schema version. */
    public static final int SCHEMA_VERSION = 1;

    public static final String SECTION_ROSTER = "roster";
    public static final String SECTION_SALVAGE = "salvage";
    public static final String SECTION_BAY = "bay";

    /** The one live-management action id (the op travels in the body). */
    public static final String ACTION_COMPANION = "companion";

    public static final List<String> SECTIONS = List.of(SECTION_ROSTER, SECTION_SALVAGE, SECTION_BAY);
    public static final List<String> ACTIONS = List.of(ACTION_COMPANION);

    /** Bond level-ups are pushed from this level upward. */
    static final int FIRST_NOTIFIED_BOND_LEVEL = 2;

    /** Current server reference; null while stopped. */
    private static volatile MinecraftServer server;

    private CompanionLinkModule() {
    }

    /** Registers the snapshot provider, the action handler and the bond level-up hook. */
    public static void init() {
        // One info object describes both the snapshot provider and the action handler.
        LinkModuleInfo info = new LinkModuleInfo(MODULE_ID, modVersion(), SCHEMA_VERSION, SECTIONS, ACTIONS);
        NeroLinkRegistry.registerSnapshotProvider(
                new CompanionLinkSnapshots(CompanionLinkModule::view), info);
        NeroLinkRegistry.registerActionHandler(
                new CompanionLinkActions(CompanionLinkModule::ops), info);
        BondEvents.onLevelUp(CompanionLinkModule::onBondLevel);
    }

    /** Records the current server. */
    public static void tick(MinecraftServer running) {
        // Refreshed on every tick. volatile so that view() and ops() on other threads see the
        // current server, or null after a stop.
        server = running;
    }

    public static void serverStopped() {
        server = null;
        // Stale windows must not outlive the server their keys were minted for.
        CompanionLinkEvents.clear();
    }

    @Nullable
    private static CompanionLinkView view() {
        // Read once into a local, so a concurrent serverStopped cannot null it between the check
        // and the use.
        MinecraftServer running = server;
        return running == null ? null : new LiveCompanionLink(running);
    }

    /** The action surface's ops bridge: null while stopped (⇒ {@code not_running}). */
    @Nullable
    private static CompanionLinkActions.Ops ops() {
        MinecraftServer running = server;
        return running == null ? null : new LiveCompanionLink(running);
    }

    /**
     * Raises a bond-level alert when a companion's bond rises to level
     * {@value #FIRST_NOTIFIED_BOND_LEVEL} or above, reporting the new level.
     */
    static void onBondLevel(BondEvents.LevelUp up) {
        // Only real rises that reach level 2 or above notify. For example, 1→2 and 3→4 alert,
        // while 0→1 and a repeat of 4→4 do not.
        if (up == null || up.to() < FIRST_NOTIFIED_BOND_LEVEL || up.to() <= up.from()) {
            return;
        }
        CompanionEntity companion = up.companion();
        if (companion == null || companion.ownerId() == null || companion.companionId() == null) {
            return;
        }
        // The alert needs the server, which is reached only through a ServerLevel. Companions on
        // any other level are skipped.
        if (!(companion.level() instanceof ServerLevel level)) {
            return;
        }
        CompanionAlerts.raise(level.getServer(), companion.ownerId(),
                AlertText.Kind.BOND_LEVEL, companion.companionId(), companion.typeId(),
                companion.companionName(), OptionalInt.empty(), OptionalInt.of(up.to()));
    }

    private static String modVersion() {
        try {
            // A failed lookup or a blank version reports "unknown", so init never fails on the
            // version.
            String version = Services.PLATFORM.getModVersion();
            return version == null || version.isBlank() ? "unknown" : version;
        } catch (RuntimeException | LinkageError failure) {
            return "unknown";
        }
    }
}
