package za.co.weldedor.nerocompanion.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.recovery.LedgerEntry;
import za.co.weldedor.nerolandcore.link.LinkActionHandler;
import za.co.weldedor.nerolandcore.link.LinkActionResult;

/**
 * The server-authoritative link action: live management of a companion the
 * caller already owns. This class enforces body size, the admission check,
 * envelope shape, exact owner match, the ledger state each op needs, and the
 * online requirement for mode changes and renames.
 *
 * <p>The world mutation itself is bridged through {@link Ops}; the server
 * module supplies the live implementation.
 */
public final class CompanionLinkActions implements LinkActionHandler {

    /** Cap on an encoded request body (UTF-8 bytes). */
    public static final int MAX_BODY_BYTES = 2048;

    /** Cap on a rename's raw name length (chars). */
    static final int MAX_RAW_NAME = 128;

    /** Valid ops. */
    public static final String OP_SET_MODE = "set_mode";
    public static final String OP_RECALL = "recall";
    public static final String OP_RECLAIM = "reclaim";
    public static final String OP_RENAME = "rename";

    private final Supplier<Ops> ops;

    /** The world side, consulted after the envelope checks. */
    public interface Ops {
        /** The ledger record for a companion, when known. */
        Optional<LedgerEntry> entry(UUID companionId);

        /** True while the player is online. */
        boolean online(UUID playerId);

        /** Admission check; false refuses the request as rate limited. */
        boolean admit(UUID playerId);

        /** Set the mode; {@code pending} = applied later. */
        Outcome setMode(UUID playerId, UUID companionId, CompanionMode mode);

        /** Recall a live companion. */
        Outcome recall(UUID playerId, UUID companionId);

        /** Reclaim a lost companion. */
        Outcome reclaim(UUID playerId, UUID companionId);

        /** Rename a live companion. */
        Outcome rename(UUID playerId, UUID companionId, String name);
    }

    /** Result of one world mutation; refusals carry a reason token. */
    public record Outcome(boolean ok, String reason, boolean pending) {
        public static Outcome done() { return new Outcome(true, "", false); }
        public static Outcome later() { return new Outcome(true, "", true); }
        public static Outcome refuse(String reason) {
            // A null or blank reason becomes "refused", so a refusal always carries a token.
            return new Outcome(false, reason == null || reason.isBlank() ? "refused" : reason, false);
        }
    }

    public CompanionLinkActions(Supplier<Ops> ops) {
        this.ops = ops;
    }

    @Override
    public String moduleId() {
        return CompanionLinkModule.MODULE_ID;
    }

    @Override
    public List<String> actionIds() {
        return CompanionLinkModule.ACTIONS;
    }

    @Override
    public boolean allowOffline(String actionId) {
        // The ops that need the owner online check it themselves in execute.
        return CompanionLinkModule.ACTION_COMPANION.equals(actionId);
    }

    @Override
    public LinkActionResult execute(UUID playerId, String actionId, JsonObject params) {
        if (!CompanionLinkModule.ACTION_COMPANION.equals(actionId)) {
            return invalid("unknown_action");
        }
        // A null caller can own nothing. It is answered as not_owner before the body is looked at.
        if (playerId == null) {
            return LinkActionResult.error(LinkActionResult.Error.NOT_OWNER, "not_owner");
        }
        JsonObject body = params == null ? new JsonObject() : params;
        // Measured on the re-serialised JSON in UTF-8 bytes, not chars: 1,000 two-byte characters
        // are 2,000 bytes. Null params count as {}, which is 2 bytes.
        if (body.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BODY_BYTES) {
            return invalid("too_large");
        }
        // Fetched per request. It is null while no server is running, and that maps to
        // not_running.
        Ops world = this.ops.get();
        if (world == null) {
            return LinkActionResult.error(LinkActionResult.Error.INTERNAL, "not_running");
        }
        // Admission is checked before the body's fields are parsed, so malformed requests are
        // still subject to it.
        if (!world.admit(playerId)) {
            return invalid("rate_limited");
        }

        Optional<UUID> companionId = uuid(string(body, "companionId"));
        if (companionId.isEmpty()) {
            return invalid("bad_companion");
        }
        Optional<LedgerEntry> entry = world.entry(companionId.get());
        // An unknown companion and another player's companion get the same not_owner answer. The
        // reply therefore does not show whether the id exists.
        if (entry.isEmpty() || !playerId.equals(entry.get().owner())) {
            return LinkActionResult.error(LinkActionResult.Error.NOT_OWNER, "not_owner");
        }

        // A missing or non-string op becomes "" and falls through to unknown_op.
        String op = string(body, "op").orElse("");
        LedgerEntry.State state = entry.get().state();
        Outcome outcome;
        switch (op) {
            case OP_SET_MODE -> {
                // The online check comes before field validation. An offline owner gets
                // owner_offline even when the mode is also bad.
                if (!world.online(playerId)) {
                    return offline();
                }
                Optional<CompanionMode> mode = string(body, "mode").flatMap(CompanionMode::byId);
                if (mode.isEmpty()) {
                    return invalid("unknown_mode");
                }
                if (state != LedgerEntry.State.LIVE) {
                    return invalid("not_live");
                }
                outcome = world.setMode(playerId, companionId.get(), mode.get());
            }
            // Recall and reclaim have no online check; allowOffline lets this action through while
            // the owner is away.
            case OP_RECALL -> {
                if (state != LedgerEntry.State.LIVE) {
                    return invalid("not_live");
                }
                outcome = world.recall(playerId, companionId.get());
            }
            case OP_RECLAIM -> {
                if (state != LedgerEntry.State.LOST) {
                    return invalid("not_lost");
                }
                outcome = world.reclaim(playerId, companionId.get());
            }
            case OP_RENAME -> {
                if (!world.online(playerId)) {
                    return offline();
                }
                Optional<String> name = string(body, "name");
                // Only the raw length in UTF-16 chars is checked here. Any further rules on the
                // name are left to Ops.rename.
                if (name.isEmpty() || name.get().length() > MAX_RAW_NAME) {
                    return invalid("bad_name");
                }
                if (state != LedgerEntry.State.LIVE) {
                    return invalid("not_live");
                }
                outcome = world.rename(playerId, companionId.get(), name.get());
            }
            default -> {
                return invalid("unknown_op");
            }
        }
        // A null outcome is treated as a refusal. A refusal's reason token is returned as a
        // VALIDATION error.
        if (outcome == null || !outcome.ok()) {
            return invalid(outcome == null ? "refused" : outcome.reason());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("companionId", companionId.get().toString());
        answer.addProperty("op", op);
        // "pending" means Ops accepted the change but will apply it later (Outcome.later()).
        answer.addProperty("result", outcome.pending() ? "pending" : "done");
        return LinkActionResult.ok(answer);
    }

    private static LinkActionResult invalid(String reason) {
        return LinkActionResult.error(LinkActionResult.Error.VALIDATION, reason);
    }

    private static LinkActionResult offline() {
        return LinkActionResult.error(LinkActionResult.Error.PLAYER_OFFLINE_REQUIRED, "owner_offline");
    }

    private static Optional<String> string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        // Numbers, booleans, objects, arrays and JSON null all read as absent; only JSON strings
        // count.
        if (value instanceof JsonPrimitive primitive && primitive.isString()) {
            return Optional.of(primitive.getAsString());
        }
        return Optional.empty();
    }

    private static Optional<UUID> uuid(Optional<String> raw) {
        // Only the 36-char canonical form is accepted. UUID.fromString on its own also parses
        // shorter hyphenated forms such as "1-1-1-1-1".
        if (raw.isEmpty() || raw.get().length() != 36) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw.get()));
        } catch (IllegalArgumentException bad) {
            return Optional.empty();
        }
    }
}
