package za.co.weldedor.nerocompanion.link;

import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.alert.AlertText;
import za.co.weldedor.nerolandcore.link.LinkEvent;

/**
 * The link-event pipeline. Companion state changes are fired as
 * {@link Notice}s; the pipeline checks the owner's push gate, coalesces per
 * (owner, kind, companion) within {@link #COOLDOWN_MS}, publishes a
 * {@link LinkEvent} to the owner's topic carrying a renderable {@code _notify}
 * block, and raises the matching companion alert.
 */
public final class CompanionLinkEvents {

    /** The event topic every notice is published under. */
    public static final String TOPIC = "events";

    /** Payload key carrying the notification block. */
    public static final String NOTIFY = "_notify";

    /** The coalescing window: one push per (owner, kind, companion) / minute. */
    public static final long COOLDOWN_MS = 60_000L;

    /** Length caps for the notification fields. */
    public static final int TITLE_MAX = 120;
    public static final int BODY_MAX = 240;
    public static final int LINK_MAX = 256;

    /** Placeholder for the server segment of a deep link. */
    public static final String SERVER_PLACEHOLDER = "{server}";

    /**
     * Accepted deep-link shape. The {@code {server}} placeholder is substituted
     * with a plain segment before matching.
     */
    public static final Pattern DEEP_LINK = Pattern.compile(
            "^nerolink://server/[A-Za-z0-9_-]{1,64}/[a-z0-9_-]{1,32}(/[A-Za-z0-9_-]{1,64}){0,2}$");

    /** Window map ceiling; the oldest entries are evicted past this. */
    static final int MAX_KEYS = 8192;

    /** Everything one event needs beyond the environment. */
    public record Notice(AlertText.Kind kind, UUID owner, UUID companionId,
                         Identifier type, Optional<String> name,
                         OptionalInt minutesLeft, OptionalInt level) {
        /**
         * Null optionals are normalised to empty, so callers may pass null and the payload code
         * can use them without null checks.
         */
        public Notice {
            name = name == null ? Optional.empty() : name;
            minutesLeft = minutesLeft == null ? OptionalInt.empty() : minutesLeft;
            level = level == null ? OptionalInt.empty() : level;
        }
    }

    /** The edges the pipeline needs. */
    public interface Env {
        long nowMillis();
        /** Whether pushes are allowed for this owner. */
        boolean pushAllowed(UUID owner);
        /** Publishes the event. */
        void publish(LinkEvent event);
        /** Raises the companion alert. */
        void raiseAlert(UUID owner, String id, String severity, String body);
    }

    /** The process-wide pipeline. */
    private static final Pipeline PIPELINE = new Pipeline();

    private CompanionLinkEvents() {
    }

    public static Pipeline pipeline() {
        return PIPELINE;
    }

    /** Forgets all window entries for {@code owner}. */
    public static void forget(UUID owner) {
        PIPELINE.forget(owner);
    }

    /** Clears every window entry. */
    public static void clear() {
        PIPELINE.clear();
    }

    /** The gate + coalesce + publish/alert pipeline. */
    public static final class Pipeline {

        /** Last fire stamp per (owner|kind|companion). */
        private final LinkedHashMap<String, Long> last = new LinkedHashMap<>();

        /**
         * Fires one event; true when it was admitted (not gated by the push
         * toggle or coalesced away). The window is recorded before publishing,
         * and a failed publish still counts.
         */
        public boolean fire(Env env, Notice notice) {
            // Without an owner and a companion there is no window key. The notice is dropped and
            // reported as not admitted.
            if (env == null || notice == null || notice.owner() == null || notice.companionId() == null) {
                return false;
            }
            long now = env.nowMillis();
            boolean push;
            // A gate that throws counts as push not allowed. No event is published and no alert is
            // raised.
            try {
                push = env.pushAllowed(notice.owner());
            } catch (RuntimeException failure) {
                push = false;
            }
            if (!push) {
                return false; // gate: push not allowed ⇒ nothing at all
            }
            if (!admit(notice, now)) {
                return false; // coalesce: inside the per-key cooldown window
            }
            // A null type is passed on as an empty path. The same name feeds both the push text
            // and the alert.
            String typeName = AlertText.typeName(notice.type() == null ? "" : notice.type().getPath());
            try {
                env.publish(LinkEvent.forPlayer(CompanionLinkModule.MODULE_ID, TOPIC,
                        notice.owner(), payload(notice, typeName, now)));
            } catch (RuntimeException | LinkageError failure) {
                // best-effort; the window stays recorded.
            }
            // raiseAlert is not wrapped like publish, and it runs even when the publish failed.
            env.raiseAlert(notice.owner(), AlertText.id(notice.kind(), notice.companionId()),
                    AlertText.severity(notice.kind()), AlertText.body(notice.kind(), typeName, notice.name()));
            return true;
        }

        /** Whether the window is open, consuming it when it is. */
        private synchronized boolean admit(Notice notice, long now) {
            // The key is owner|kind id|companion. forget and holdsAnyFor rely on the "owner|"
            // prefix.
            String key = notice.owner() + "|" + notice.kind().id() + "|" + notice.companionId();
            Long at = last.get(key);
            // A stamp in the future (now < at) does not block and is overwritten with now.
            // Example: stamp 10_000 blocks up to now 69_999, and now 70_000 is admitted.
            if (at != null && now >= at && now - at < COOLDOWN_MS) {
                return false;
            }
            // When the map is full, expired and future stamps are dropped first. If it is still
            // full, the oldest entries go until one slot is free, so the map never holds more than
            // MAX_KEYS.
            if (last.size() >= MAX_KEYS) {
                last.values().removeIf(t -> (now - t) >= COOLDOWN_MS || now < t);
                Iterator<String> oldest = last.keySet().iterator();
                while (last.size() >= MAX_KEYS && oldest.hasNext()) {
                    oldest.next();
                    oldest.remove(); // insertion order: least recently stamped first
                }
            }
            last.remove(key); // re-put moves it to the youngest end
            last.put(key, now);
            return true;
        }

        /**
         * UUID.toString has a fixed 36-char form with no '|', so the prefix matches only this
         * owner's keys.
         */
        public synchronized void forget(UUID owner) {
            String prefix = owner + "|";
            last.keySet().removeIf(k -> k.startsWith(prefix));
        }

        /** Whether any window entry is held for {@code owner}. */
        public synchronized boolean holdsAnyFor(UUID owner) {
            String prefix = owner + "|";
            return last.keySet().stream().anyMatch(k -> k.startsWith(prefix));
        }

        public synchronized void clear() {
            last.clear();
        }
    }

    // ── Payload construction ─────────────────────────────────────────────

    /** The published event JSON, including the {@code _notify} block. */
    static JsonObject payload(Notice notice, String typeName, long now) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", notice.kind().name());
        payload.addProperty("at", now);
        payload.addProperty("companionId", notice.companionId().toString());
        // chassis carries the full type id, while the notify text uses only its path through
        // typeName.
        payload.addProperty("chassis", notice.type() == null ? "" : notice.type().toString());
        // Negative minutes are reported as 0.
        notice.minutesLeft().ifPresent(m -> payload.addProperty("minutesLeft", Math.max(0, m)));
        notice.level().ifPresent(l -> payload.addProperty("level", l));
        payload.add(NOTIFY, notify(notice, typeName));
        return payload;
    }

    /** The renderable notification block. */
    static JsonObject notify(Notice notice, String typeName) {
        JsonObject out = new JsonObject();
        out.addProperty("title", cap(title(notice.kind()), TITLE_MAX));
        out.addProperty("body", cap(body(notice, typeName), BODY_MAX));
        String link = deepLink(notice.companionId());
        if (link != null) {
            out.addProperty("deepLink", link);
        }
        return out;
    }

    /** Notification title per alert kind. */
    static String title(AlertText.Kind kind) {
        // A switch expression over the enum with no default. Adding an AlertText.Kind will not
        // compile until it has a title here.
        return switch (kind) {
            case LOW_BATTERY -> "Low battery";
            case LOST -> "Companion lost";
            case RECOVERED -> "Companion back";
            case SALVAGE_HELD -> "Your things are safe";
            case BOND_LEVEL -> "Bond grew";
        };
    }

    /** Notification body: a countdown for held salvage, otherwise the alert body. */
    static String body(Notice notice, String typeName) {
        if (notice.kind() == AlertText.Kind.SALVAGE_HELD && notice.minutesLeft().isPresent()) {
            int minutes = Math.max(0, notice.minutesLeft().getAsInt());
            String who = notice.name().filter(n -> !n.isBlank())
                    .map(n -> "Your " + typeName + " " + n)
                    .orElse("Your " + typeName);
            // Example: name "Bolt", type name "Drone", 1 minute gives "Your Drone Bolt is holding
            // your things: 1 minute left."
            return who + " is holding your things: " + minutes + (minutes == 1 ? " minute" : " minutes") + " left.";
        }
        return AlertText.body(notice.kind(), typeName, notice.name());
    }

    /** The companion's tap target, or null (omit) when it does not fit the accepted shape. */
    @Nullable
    static String deepLink(UUID companionId) {
        if (companionId == null) {
            return null;
        }
        String link = "nerolink://server/" + SERVER_PLACEHOLDER + "/nerocompanion/" + companionId;
        // The pattern rejects the braces in {server}, so the shape is checked with the plain
        // segment "x". The returned link keeps the placeholder itself.
        String probe = link.replace(SERVER_PLACEHOLDER, "x");
        // A canonical UUID gives 18 + 8 + 15 + 36 = 77 chars, well under LINK_MAX. Any link that
        // misses the pattern is left out of the block.
        return link.length() <= LINK_MAX && DEEP_LINK.matcher(probe).matches() ? link : null;
    }

    /** Strips control, format and separator characters, trims, and caps to {@code max} chars. */
    static String cap(String text, int max) {
        StringBuilder out = new StringBuilder();
        (text == null ? "" : text).codePoints().filter(cp -> {
            int type = Character.getType(cp);
            return type != Character.CONTROL
                    && type != Character.FORMAT
                    && type != Character.LINE_SEPARATOR
                    && type != Character.PARAGRAPH_SEPARATOR;
        }).forEach(out::appendCodePoint);
        String clean = out.toString().trim();
        if (clean.length() <= max) {
            return clean;
        }
        // max counts UTF-16 chars. When the cut would fall inside a surrogate pair, the result is
        // max - 1 chars.
        int end = max;
        if (Character.isHighSurrogate(clean.charAt(end - 1))) {
            end--; // never split a surrogate pair at the cap
        }
        // Trimmed again because the cut can end on a space, so the result may be shorter than max.
        return clean.substring(0, end).trim();
    }
}
