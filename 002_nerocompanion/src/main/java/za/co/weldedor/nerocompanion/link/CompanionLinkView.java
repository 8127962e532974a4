package za.co.weldedor.nerocompanion.link;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.entity.HomePos;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;

/**
 * The read surface over companion state used by
 * {@link CompanionLinkSnapshots}, keeping the projection a pure transform.
 */
public interface CompanionLinkView {
    /** Wall clock millis for the snapshot's {@code asOf}. */
    long nowMillis();

    /** Ledger entries for the owner; callers gate on {@link LedgerEntry#owner()}. */
    List<LedgerEntry> entriesOf(UUID owner);

    /** Live state for the roster entry's entity, when available. */
    Optional<Live> live(LedgerEntry entry);

    /** Where the owner is; empty when unknown. */
    Optional<HomePos> ownerAt(UUID owner);

    /** Charge percentage for a stored record. */
    int chargePercent(CompanionRecord record);

    /** Supported modes for a chassis. */
    List<CompanionMode> supportedModes(Identifier type, CompanionMode fallbackMode);

    /** Whether {@code home} projects as a bay, a pad, or nothing at all. */
    HomeKind homeKind(HomePos home);

    /** Held salvage for the owner, if any. */
    Optional<SalvageView> salvage(UUID owner);

    /** Live state for a loaded roster entity. */
    record Live(CompanionMode mode, int charge, HomePos at, Optional<String> name, int bondPoints,
                Optional<Identifier> skin, Optional<Identifier> hat,
                Optional<HomePos> home, List<CompanionMode> supportedModes) {
        public Live {
            // A null list becomes empty, and the list is copied immutably so later changes by the
            // caller are not seen. An empty list makes the snapshot fall back to the per-chassis
            // modes from the view.
            supportedModes = supportedModes == null ? List.of() : List.copyOf(supportedModes);
        }
    }

    /** Count and expiry of held salvage. */
    record SalvageView(int count, long expiresAtMillis) {}

    /** What a registered home is. */
    enum HomeKind {
        /** A bay. */
        BAY("bay"),
        /** A pad. */
        PAD("pad"),
        /** No registered home. */
        NONE("none");

        /**
         * This id is the string written to the roster row's "home" field.
         */
        private final String id;

        HomeKind(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }
    }
}
