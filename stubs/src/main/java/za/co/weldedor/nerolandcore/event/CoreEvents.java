// Stand-in for the NeroLand core library's CoreEvents (za.co.weldedor.nerolandcore.event): the core's own event
// hooks; here the progression-gate changes. Written from the project's calls.
package za.co.weldedor.nerolandcore.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.nerolandcore.progression.GateScope;

public final class CoreEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore/Events");
    private static final List<Consumer<ProgressionChange>> PROGRESSION = new CopyOnWriteArrayList<>();

    /** A gate opened ({@code open} true) or closed for {@code target} (a player UUID for PLAYER scope). */
    public record ProgressionChange(Identifier gate, GateScope scope, String target, boolean open) {
    }

    private CoreEvents() {
    }

    public static void onProgression(Consumer<ProgressionChange> listener) {
        PROGRESSION.add(listener);
    }

    /** Hands the change to every listener; a failing listener does not stop the others. */
    public static void postProgression(ProgressionChange change) {
        for (Consumer<ProgressionChange> listener : PROGRESSION) {
            try {
                listener.accept(change);
            } catch (RuntimeException failure) {
                LOGGER.warn("A progression listener failed ({})", failure.getClass().getName());
            }
        }
    }
}
