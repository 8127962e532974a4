package za.co.weldedor.nerocompanion.alert;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * The pure translation of a {@link Kind} into the text the {@link CompanionAlerts} facade hands to
 * WeldeDorCore's alert log: a {@code subject} naming the companion, one plain {@code body} statement,
 * and the id / severity the fact is raised under. Kept free of registry lookups and the server.
 */
public final class AlertText {

    /**
     * What happened to the companion, as the alert log sees it. Each kind carries the {@code id}
     * segment its alert is raised under.
     */
    public enum Kind {
        /** The battery is nearly out. */
        LOW_BATTERY("low_battery"),
        /** The companion is lost. */
        LOST("lost"),
        /** The companion is back with its owner. */
        RECOVERED("recovered"),
        /** The companion picked up the owner's things after they fell. */
        SALVAGE_HELD("salvage_held"),
        /** Their bond grew a step. */
        BOND_LEVEL("bond_level");

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        /** The stable alert-id segment for this kind. */
        public String id() {
            return id;
        }
    }

    private AlertText() {
    }

    /**
     * Humanises a companion type path {@code cyber_cat} into {@code Cyber Cat}; anything up to the
     * last {@code /} is dropped, and an empty result falls back to {@code Companion}.
     */
    public static String typeName(String typePath) {
        String path = typePath == null ? "" : typePath;
        int slash = path.lastIndexOf('/');
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.length() == 0 ? "Companion" : out.toString();
    }

    /** {@code Your fox} or, when the player named the bot, {@code Your fox Copper}. */
    static String subject(String typeName, Optional<String> name) {
        return name.filter(n -> !n.isBlank())
                .map(n -> "Your " + typeName + " " + n)
                .orElse("Your " + typeName);
    }

    /** The plain body for {@code kind}: one statement, jargon-free. */
    public static String body(Kind kind, String typeName, Optional<String> name) {
        String who = subject(typeName, name);
        return switch (kind) {
            case LOW_BATTERY -> who + " is low on battery.";
            case LOST -> who + " is lost. Reclaim it from a Companion Bay or with /nscomp recover.";
            case RECOVERED -> who + " is back.";
            case SALVAGE_HELD -> who + " picked up your things after you fell. Talk to it to get them back.";
            case BOND_LEVEL -> who + " trusts you a little more: your bond grew.";
        };
    }

    /** The stable alert / dedupe id {@code nerocompanion:lost:4f2a…}, one per companion and kind. */
    public static String id(Kind kind, UUID companionId) {
        return "nerocompanion:" + kind.id() + ":" + Long.toHexString(
                companionId.getMostSignificantBits() ^ companionId.getLeastSignificantBits());
    }

    /** {@code WARN} for what needs the player, {@code INFO} for what is good news. */
    public static String severity(Kind kind) {
        return switch (kind) {
            case LOW_BATTERY, LOST -> "WARN";
            case RECOVERED, SALVAGE_HELD, BOND_LEVEL -> "INFO";
        };
    }
}
