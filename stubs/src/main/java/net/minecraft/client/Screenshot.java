// Stand-in for Minecraft's Screenshot (net.minecraft.client): saves the frame as a picture under screenshots/.
// Nothing is drawn here, so there is no picture: the request is remembered (a run can read it) and the message
// says no screenshot was taken. Written from the project's calls.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public final class Screenshot {

    private static final List<String> REQUESTED = new ArrayList<>();

    private Screenshot() {
    }

    public static void grab(File gameDirectory, @Nullable String name, RenderTarget target, int downscale,
                            Consumer<Component> messageConsumer) {
        // A null name gives plain screenshot.png here, while the game names the file by the
        // current time.
        String file = (name != null ? name : "screenshot") + ".png";
        synchronized (REQUESTED) {
            REQUESTED.add(file);
        }
        messageConsumer.accept(Component.literal("Couldn't save screenshot " + file + ": nothing is drawn here"));
    }

    /** The file names asked for so far, in order. */
    public static List<String> requested() {
        synchronized (REQUESTED) {
            return List.copyOf(REQUESTED);
        }
    }
}
