// Stand-in for the NeroLand core library's link event bus (za.co.weldedor.nerolandcore.link): hands each published
// event to the subscribers and keeps the most recent events. Written from the project's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LinkEventBus {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore/Link");
    /** How many published events are kept for reading back. */
    public static final int KEPT = 256;

    private final List<Consumer<LinkEvent>> subscribers = new CopyOnWriteArrayList<>();
    private final Deque<LinkEvent> recent = new ArrayDeque<>();

    LinkEventBus() {
    }

    /** Delivers the event to every subscriber (a failing subscriber does not stop the others). */
    public void publish(LinkEvent event) {
        if (event == null) {
            return;
        }
        synchronized (recent) {
            recent.addLast(event);
            while (recent.size() > KEPT) {
                recent.removeFirst();
            }
        }
        for (Consumer<LinkEvent> subscriber : subscribers) {
            try {
                subscriber.accept(event);
            } catch (RuntimeException failure) {
                LOGGER.warn("A link event subscriber failed ({})", failure.getClass().getName());
            }
        }
    }

    /** The kept events addressed to the player, oldest first. */
    public List<LinkEvent> recentFor(UUID player) {
        List<LinkEvent> out = new ArrayList<>();
        synchronized (recent) {
            for (LinkEvent event : recent) {
                if (player.equals(event.player())) {
                    out.add(event);
                }
            }
        }
        return out;
    }
}
