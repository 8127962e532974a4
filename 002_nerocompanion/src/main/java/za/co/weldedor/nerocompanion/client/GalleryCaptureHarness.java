package za.co.weldedor.nerocompanion.client;

import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import za.co.weldedor.nerocompanion.command.GalleryCommands;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;

/**
 * The client half of the gallery: {@code /nerocompanion capture} walks the camera past every companion display near
 * the player (the hall {@code /nerocompanion gallery} raises) and takes one screenshot of each, so the gallery's
 * pictures can be retaken in one go. {@code /nerocompanion capture stop} ends a run early.
 *
 * <p>Runs on the client tick: the camera steps in front of a display with the HUD hidden, waits for the pose to
 * settle, then shoots {@code gallery/<nn>_<type>[_<skin>][_<hat>]}. The HUD comes back when the run ends.
 */
public final class GalleryCaptureHarness {

    /** Ticks between framing a display and taking its shot. */
    private static final int SETTLE_TICKS = 10;
    /** How far around the player displays are gathered. */
    private static final double RANGE = 64.0;
    /** How far in front of a display the camera stands, and how far it looks down. */
    private static final double DISTANCE = 2.5;
    private static final float PITCH = 15.0F;

    /** Entity ids still to shoot; the head is the one framed now. */
    private static final Deque<Integer> QUEUE = new ArrayDeque<>();
    /**
     * Ticks left before the next shot, shots taken this run, and the HUD state to restore when the
     * run ends.
     */
    private static int wait;
    private static int shots;
    private static boolean hudWasHidden;

    private GalleryCaptureHarness() {
    }

    public static void registerClientCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal(GalleryCommands.ROOT)
                .then(literal("capture")
                        .executes(ctx -> start(ctx.getSource()))
                        .then(literal("stop")
                                .executes(ctx -> stop(ctx.getSource())))));
    }

    /** Frames, waits and shoots; first call of every client tick. */
    public static void tick() {
        // An idle harness does nothing on the tick.
        if (QUEUE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world mid-run drops the queue and gives the HUD back.
        if (mc.player == null || mc.level == null) {
            QUEUE.clear();
            Screens.setGuiHidden(hudWasHidden);
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // The framed head is removed here. A display that is gone by now is skipped without a
        // shot, so the file numbers have no gaps.
        Entity display = mc.level.getEntity(QUEUE.poll());
        if (display instanceof CompanionEntity companion && !companion.isRemoved()) {
            shots++;
            // Two-digit numbering: shot 7 is gallery/07_<name>, and shots past 99 simply grow to
            // three digits.
            String name = String.format(Locale.ROOT, "gallery/%02d_%s", shots, describe(companion));
            Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), 1, Screens::chat);
        }
        if (QUEUE.isEmpty()) {
            finish(Component.translatable("command.nerocompanion.capture.done", shots));
        } else {
            frame(mc);
        }
    }

    private static int start(CommandSourceStack source) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return 0;
        }
        // A restart must not record the HUD that the running capture itself hid as the player's
        // own setting.
        boolean running = !QUEUE.isEmpty();
        QUEUE.clear();
        // Row by row from the front of the hall, left to right.
        mc.level.getEntitiesOfClass(CompanionEntity.class, new AABB(mc.player.blockPosition()).inflate(RANGE),
                        companion -> !companion.isRemoved())
                .stream()
                .sorted(Comparator.comparingDouble(Entity::getZ).thenComparingDouble(Entity::getX))
                .forEach(companion -> QUEUE.add(companion.getId()));
        // When nothing is found the HUD is never touched, so there is nothing to restore.
        if (QUEUE.isEmpty()) {
            source.sendFailure(Component.translatable("command.nerocompanion.capture.none"));
            return 0;
        }
        if (!running) {
            hudWasHidden = Screens.guiHidden();
        }
        // Numbering restarts at 1 even when a running capture is replaced.
        shots = 0;
        Screens.setGuiHidden(true);
        frame(mc);
        int count = QUEUE.size();
        source.sendSuccess(() -> Component.translatable("command.nerocompanion.capture.start", count), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int stop(CommandSourceStack source) {
        // With no run active there is nothing to stop, and the HUD is left alone.
        if (QUEUE.isEmpty()) {
            return 0;
        }
        QUEUE.clear();
        Screens.setGuiHidden(hudWasHidden);
        source.sendSuccess(() -> Component.translatable("command.nerocompanion.capture.stopped", shots), false);
        return Command.SINGLE_SUCCESS;
    }

    /** Stands the camera in front of the display at the head of the queue, skipping any that are gone. */
    private static void frame(Minecraft mc) {
        while (!QUEUE.isEmpty()) {
            Entity display = mc.level.getEntity(QUEUE.peek());
            if (display != null && !display.isRemoved()) {
                // Yaw 0 faces +z, so standing DISTANCE toward -z puts the display straight ahead,
                // with the camera tilted down by PITCH.
                mc.player.snapTo(display.getX(), display.getY(), display.getZ() - DISTANCE, 0.0F, PITCH);
                wait = SETTLE_TICKS;
                return;
            }
            // Displays removed since queuing are dropped. If none is left, the run finishes here.
            QUEUE.poll();
        }
        finish(Component.translatable("command.nerocompanion.capture.done", shots));
    }

    private static void finish(Component message) {
        Screens.setGuiHidden(hudWasHidden);
        Screens.chat(message);
    }

    /** {@code <type>[_<skin>][_<hat>]}, each by its id path, slashes as dashes. */
    private static String describe(CompanionEntity companion) {
        StringBuilder name = new StringBuilder(
                BuiltInRegistries.ENTITY_TYPE.getKey(companion.getType()).getPath());
        // Skin first, then hat. Empty and default looks add nothing. A look of ns:skins/rust adds
        // _skins-rust, and one with no colon is kept whole, because indexOf gives -1.
        for (String look : new String[] {companion.syncedSkin(), companion.syncedHat()}) {
            if (!look.isEmpty() && !look.endsWith("/default")) {
                name.append('_').append(look.substring(look.indexOf(':') + 1).replace('/', '-'));
            }
        }
        return name.toString();
    }
}
