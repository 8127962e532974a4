package za.co.weldedor.nerocompanion.alert;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.link.CompanionLinkEvents;
import za.co.weldedor.nerocompanion.privacy.CompanionPrivacy;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;

/**
 * The companion's single gate into WeldeDorCore's alert stream. Callers use only {@link #raise};
 * {@link AlertText} and {@link CompanionLinkEvents} stay behind this facade.
 *
 * <p>Every emission runs through the {@link CompanionLinkEvents} pipeline, which is given the owner's
 * privacy toggle, the publish edge and the raise edge through {@link #env}.
 *
 * <p><b>Best-effort.</b> None of this is allowed to break the game: every failure is caught here and
 * logged once.
 */
public final class CompanionAlerts {

    /** Where a fact is raised. */
    public interface Sink {
        void raise(MinecraftServer server, UUID owner, String id, String severity, String body);
    }

    /** The live sink: folds the fact into WeldeDorCore's alert log via {@link LinkAlerts}. */
    private static final Sink CORE = (server, owner, id, severity, body) ->
            LinkAlerts.get(server).raise(server, owner,
                    LinkAlert.raise(id, "nerocompanion", LinkAlert.Severity.valueOf(severity), body));

    /** The published bus, looked up on each emission. */
    private static final Consumer<LinkEvent> BUS = event ->
            NeroLinkRegistry.eventBus().publish(event);

    private static volatile Sink sink = CORE;
    private static volatile Consumer<LinkEvent> publisher = BUS;
    private static volatile boolean warned;

    private CompanionAlerts() {
    }

    /** Raises a lifecycle transition, with no low-battery countdown or bond level. */
    public static void raise(MinecraftServer server, UUID owner, AlertText.Kind kind,
            UUID companionId, Identifier type, Optional<String> name) {
        raise(server, owner, kind, companionId, type, name, OptionalInt.empty(), OptionalInt.empty());
    }

    /**
     * Raises {@code kind} for {@code companionId}. {@code minutesLeft} is the low-battery countdown;
     * {@code level} names the bond step for {@link AlertText.Kind#BOND_LEVEL}. Any failure is swallowed
     * and logged once: an alert never breaks the game.
     */
    public static void raise(MinecraftServer server, UUID owner, AlertText.Kind kind,
            UUID companionId, Identifier type, Optional<String> name,
            OptionalInt minutesLeft, OptionalInt level) {
        if (server == null || owner == null || companionId == null) {
            return;
        }
        try {
            CompanionLinkEvents.pipeline().fire(env(server), new CompanionLinkEvents.Notice(
                    kind, owner, companionId, type, name, minutesLeft, level));
        } catch (RuntimeException | LinkageError failure) {
            if (!warned) {
                warned = true;
                NeroCompanionCommon.LOGGER.warn(
                        "[NeroCompanion] a companion alert could not be raised ({})",
                        failure.getClass().getName());
            }
        }
    }

    /**
     * The pipeline's environment for {@code server}: the wall clock, the owner's privacy toggle, the
     * publish edge onto the current {@link #publisher}, and the raise edge onto the current {@link #sink}.
     */
    private static CompanionLinkEvents.Env env(MinecraftServer server) {
        return new CompanionLinkEvents.Env() {
            @Override
            public long nowMillis() {
                return System.currentTimeMillis();
            }

            @Override
            public boolean pushAllowed(UUID owner) {
                return CompanionPrivacy.pushAllowed(server, owner);
            }

            @Override
            public void publish(LinkEvent event) {
                publisher.accept(event);
            }

            @Override
            public void raiseAlert(UUID owner, String id, String severity, String body) {
                sink.raise(server, owner, id, severity, body);
            }
        };
    }

    /** Redirects emissions to {@code replacement}; {@code null} restores the real bus. */
    public static void usePublisher(Consumer<LinkEvent> replacement) {
        publisher = replacement == null ? BUS : replacement;
    }

    /** Redirects the raise edge to {@code replacement}; {@code null} restores the core sink. */
    public static void useSink(Sink replacement) {
        sink = replacement == null ? CORE : replacement;
    }
}
