/*
 * Non-pausing radial wheel, drawn over the world, for the companion currently highlighted in
 * ClientState. Wedges 0 to 7 stand for the first eight CompanionMode values in order, the hub asks
 * for FOLLOW and a pill below the wheel asks for a recall. Each frame draw recomputes hovered
 * through pick, which hands RadialLayout the offset from the wheel centre, a sticky moved flag and
 * the previous hover. Left clicks, right-button releases and number keys all end in confirm, which
 * sends a payload and closes, flashes the reason when the mode is denied, or only closes when the
 * mode is already active. tick closes the wheel once no highlighted entry remains, and Tab and
 * scrolling cycle to another target.
 */
package za.co.weldedor.nerocompanion.client.screen;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import za.co.weldedor.nerocompanion.chip.ChipEffects;
import za.co.weldedor.nerocompanion.chip.ChipKind;
import za.co.weldedor.nerocompanion.client.ClientState;
import za.co.weldedor.nerocompanion.client.ClientText;
import za.co.weldedor.nerocompanion.client.Screens;
import za.co.weldedor.nerocompanion.client.gui.Sheet;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;

/**
 * Not a container screen, so it borrows only the static clickSound from CompanionScreenBase.
 */
public class RemoteRadialScreen extends Screen {

    /**
     * Per wedge: {sheet column, width, height, offset left of centre, offset
     * above centre, icon x offset, icon y offset}.
     */
    private static final int[][] WEDGES = {
            {0, 30, 27, 15, 40, 0, -27},
            {32, 31, 31, -6, 37, 19, -19},
            {64, 27, 30, -13, 15, 27, 0},
            {96, 31, 31, -6, -6, 19, 19},
            {128, 30, 27, 15, -13, 0, 27},
            {160, 31, 31, 37, -6, -19, 19},
            {192, 27, 30, 40, 15, -27, 0},
            {224, 31, 31, 37, 37, -19, -19}
    };

    /**
     * Latest pick result; it is also passed back into RadialLayout.pick as the previous target, so
     * a wedge stays picked while the cursor is far outside the wheel.
     */
    private int hovered = RadialLayout.NONE;
    /**
     * Set to 8 by a denied confirm and counted down once per tick, making the denial line blink.
     */
    private int flash;
    /**
     * Once true it is never reset; until then a hover pick without a press returns NONE.
     */
    private boolean moved;

    /** The point the wheel opened at — {@code NaN} until the first pick records it. */
    private double startX = Double.NaN;
    /**
     * Paired with startX; both stay NaN until the first pick.
     */
    private double startY = Double.NaN;

    public RemoteRadialScreen() {
        super(Component.translatable("gui.nerocompanion.radial.title"));
    }

    /**
     * Read fresh on every call, so cycling the highlight switches the wheel's target at once.
     */
    private static Payloads.@Nullable HudEntry target() {
        return ClientState.highlightedEntry();
    }

    /**
     * Returning false keeps the game running behind the wheel.
     */
    public boolean isPauseScreen() {
        return false;
    }

    public void tick() {
        if (this.flash > 0) {
            this.flash--;
        }
        // Closes the wheel when the highlighted companion is gone, including after a cycle finds
        // none.
        if (target() == null) {
            Screens.set(null);
        }
    }

    /** {@code null} when the mode is selectable. */
    private @Nullable Component denial(final Payloads.HudEntry target, final CompanionMode mode) {
        // An unsupported mode names the unlocking chip only when one exists and the target needs
        // it; otherwise it names the companion type.
        if (!target.supports(mode)) {
            final Optional<ChipKind> chip = ChipEffects.unlockerOf(mode);
            return target.needsChip(mode) && chip.isPresent()
                    ? Component.translatable("gui.nerocompanion.reason.chip",
                    Component.translatable("item.nerocompanion." + chip.get().itemName(1)))
                    : Component.translatable("gui.nerocompanion.reason.type",
                    ClientText.typeName(target.type()));
        }
        // A supported mode is still refused when the entry has flag 4 and the mode is an active
        // drain.
        if (target.has(4) && mode.isActiveDrain()) {
            return Component.translatable("gui.nerocompanion.reason.low_battery");
        }
        return null;
    }

    /** The target under the cursor, without a click. */
    private int pick(final double mouseX, final double mouseY) {
        // Hover picks pass pressed as false, so before the mouse moves they return NONE.
        return this.pick(mouseX, mouseY, false);
    }

    /** Which wedge, hub or recall lies under the cursor. */
    private int pick(final double mouseX, final double mouseY, final boolean pressed) {
        // Offsets are from the wheel centre: half the width across, and centreY, which is shifted
        // for short screens.
        final double dx = mouseX - this.width / 2;
        final double dy = mouseY - RadialLayout.centreY(this.height);
        // The first pick records where the cursor started; moving far enough
        // from there marks the wheel as moved for good.
        if (Double.isNaN(this.startX)) {
            this.startX = mouseX;
            this.startY = mouseY;
        }
        // Movement is measured from the start point, not the centre; opening at (100, 100) and
        // reaching (104, 100) marks the wheel as moved.
        if (RadialLayout.movedOff(mouseX - this.startX, mouseY - this.startY)) {
            this.moved = true;
        }
        // The moved flag is passed as onWheel, so movement or a press is what lets anything be
        // picked.
        return RadialLayout.pick(dx, dy, this.moved, pressed, this.hovered);
    }

    private void draw(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final Payloads.@Nullable HudEntry target = target();
        if (target == null) {
            return;
        }
        final int centreX = this.width / 2;
        final int centreY = RadialLayout.centreY(this.height);

        // The hover follows the cursor.
        this.hovered = this.pick(mouseX, mouseY);

        // ---- the plate: who the key points at, and the cycle hint ----
        Sheet.nine(graphics, centreX - 60, centreY - 66, 120, 14, 0, 240, 4);
        // The type icon's sheet column steps 8 pixels for each type index.
        Sheet.blit(graphics, centreX - 56, centreY - 63,
                32 + 8 * ClientText.typeIndex(target.type()), 56, 8, 8);
        final Component plate = target.name().isEmpty()
                ? ClientText.typeName(target.type())
                : Component.translatable("gui.nerocompanion.radial.target",
                ClientText.displayName(target.name(), target.type()),
                ClientText.typeName(target.type()));
        final String plateText = plate.getString();
        // With more than one entry carrying flag 1, the name is cut to 60 pixels to leave room for
        // the cycle hint at centreX + 8.
        final boolean several = ClientState.hud().stream().filter(entry -> entry.has(1)).count() > 1;
        final int room = several ? 60 : 104;
        graphics.text(this.font, this.fit(plateText, room), centreX - 46, centreY - 63,
                0xFFE8ECF4, false);
        if (several) {
            graphics.text(this.font, this.fit(Component.translatable("gui.nerocompanion.radial.cycle_hint").getString(), 50),
                    centreX + 8, centreY - 63, 0xFF8A93A6, false);
        }

        // ---- the wheel ----
        final CompanionMode[] modes = CompanionMode.values();
        // Wedge i uses WEDGES[i] and the mode with ordinal i, so both need at least eight entries.
        for (int i = 0; i < 8; i++) {
            final int[] w = WEDGES[i];
            final CompanionMode mode = modes[i];
            final boolean blocked = this.denial(target, mode) != null;
            // The active mode's row wins over hover, and hover wins over the idle row.
            final int row = mode == target.mode() ? 208 : (this.hovered == i ? 144 : 112);
            // A denied wedge is drawn at half alpha only in the idle row, so the active or hovered
            // art stays opaque.
            Sheet.blit(graphics, centreX - w[3], centreY - w[4],
                    w[1], w[2], w[0], row, w[1], w[2],
                    blocked && row == 112 ? 0x80FFFFFF : 0xFFFFFFFF);

            // The mode icon, from the second row when the mode is denied.
            Sheet.blit(graphics, centreX + w[5] - 8, centreY + w[6] - 8,
                    16 * i, blocked ? 16 : 0, 16, 16);

            // The number key for the wedge, just outside it.
            final double angle = Math.toRadians(i * 45.0);
            // Labels sit on a circle of radius OUTER + 6 = 46, clockwise from straight up; wedge 2
            // at 90 degrees lands at centreX + 44, centreY - 4.
            final int labelX = centreX + (int) Math.round(Math.sin(angle) * (RadialLayout.OUTER + 6)) - 2;
            final int labelY = centreY - (int) Math.round(Math.cos(angle) * (RadialLayout.OUTER + 6)) - 4;
            graphics.text(this.font, String.valueOf(i + 1), labelX, labelY, 0xFF8A93A6, false);
        }

        // ---- the hub ----
        final boolean follow = this.hovered == RadialLayout.HUB;
        // The hub swaps to its highlighted art while the hub is hovered.
        Sheet.blit(graphics, centreX - 14, centreY - 14, follow ? 112 : 224,
                follow ? 80 : 176, 28, 28);
        Sheet.blit(graphics, centreX - 8, centreY - 8, 112, 32, 16, 16);

        // ---- the pointer, the hint line, and the recall ----
        // A dot beside the hub points toward the hovered wedge.
        if (this.hovered >= 0 && this.hovered < 8) {
            // Same clockwise angle as the labels, at radius 10, so the dot sits next to the hub.
            final double angle = Math.toRadians(this.hovered * 45.0);
            final int dotX = centreX + (int) Math.round(Math.sin(angle) * 10) - 4;
            final int dotY = centreY - (int) Math.round(Math.cos(angle) * 10) - 4;
            Sheet.blit(graphics, dotX, dotY, 176, 80, 8, 8);
        }

        Component line = null;
        int colour = 0xFFE8ECF4;
        // One hint line: the denial reason or the mode name with its tip for a wedge, otherwise
        // the hub or recall text.
        if (this.hovered >= 0 && this.hovered < 8) {
            final CompanionMode mode = modes[this.hovered];
            final Component reason = this.denial(target, mode);
            if (reason != null) {
                line = reason;
                // Counting flash down from 8, flash % 4 < 2 holds at 8, 5, 4 and 1, so the reason
                // alternates light and red every two ticks.
                colour = this.flash > 0 && this.flash % 4 < 2 ? 0xFFE8ECF4 : 0xFFFF7A7A;
            } else {
                line = Component.translatable("gui.nerocompanion.radial.line",
                        ClientText.modeName(mode),
                        Component.translatable("mode.nerocompanion." + mode.id() + ".tip"));
            }
        } else if (this.hovered == RadialLayout.HUB) {
            line = Component.translatable("gui.nerocompanion.radial.come_here");
        } else if (this.hovered == RadialLayout.RECALL) {
            line = Component.translatable("gui.nerocompanion.companion.recall.tip");
        }
        if (line != null) {
            // Clipped to 176 pixels and centred on the wheel, LINE_Y pixels below the centre.
            final String text = this.fit(line.getString(), 176);
            final int lineW = this.font.width(text);
            final int lineY = centreY + RadialLayout.LINE_Y;
            // A backing plate as wide as the line itself.
            graphics.fill(centreX - lineW / 2 - 3, lineY - 2,
                    centreX - lineW / 2 + lineW + 3, lineY + 10, 0xB0000000);
            graphics.text(this.font, text, centreX - lineW / 2, lineY, colour, false);
        }

        // The pill is drawn at the PILL_* offsets, the same rectangle RadialLayout.pick tests for
        // RECALL.
        final boolean recall = this.hovered == RadialLayout.RECALL;
        final int px = centreX + RadialLayout.PILL_X;
        final int py = centreY + RadialLayout.PILL_Y;
        final int pw = RadialLayout.PILL_W;
        graphics.fill(px, py, px + pw, py + RadialLayout.PILL_H,
                recall ? 0xFF5F8FAD : 0xFF56CCC4);
        graphics.fill(px + 1, py + 1, px + pw - 1, py + RadialLayout.PILL_H - 1,
                recall ? 0xFF16344A : 0xFF0C1E2B);
        final String pill = this.fit(Component.translatable("gui.nerocompanion.radial.recall").getString(), pw - 6);
        graphics.text(this.font, pill, centreX - this.font.width(pill) / 2, py + 3,
                0xFFE8ECF4, false);
    }

    /**
     * Same ellipsis clipping as CompanionScreenBase.fit, which this screen cannot call because it
     * is not a subclass.
     */
    private String fit(final String text, final int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("\u2026"))) + "\u2026";
    }

    /**
     * Every path but a denied wedge closes the wheel, and a payload goes out only for the hub, the
     * recall or a new allowed mode.
     */
    private void confirm(final int hovered) {
        final Payloads.@Nullable HudEntry target = target();
        if (target == null) {
            Screens.set(null);
            return;
        }
        // Nothing picked closes without sending.
        if (hovered == RadialLayout.NONE) {
            Screens.set(null);
            return;
        }
        final CustomPacketPayload send;
        if (hovered == RadialLayout.HUB) {
            // The hub sends FOLLOW with the flag true, while wedge picks send their mode with
            // false.
            send = new Payloads.SetMode(target.companionId(), CompanionMode.FOLLOW, true);
        } else if (hovered == RadialLayout.RECALL) {
            send = new Payloads.Recall(target.companionId());
        } else {
            // Any other value is a wedge index from 0 to 7, used as a mode ordinal.
            final CompanionMode mode = CompanionMode.values()[hovered];
            if (this.denial(target, mode) != null) {
                // A denied wedge keeps the wheel open and starts an 8-tick blink of the reason.
                this.flash = 8;
                return;
            }
            // Choosing the mode already active plays the click and closes without a packet.
            if (mode == target.mode()) {
                CompanionScreenBase.clickSound();
                Screens.set(null);
                return;
            }
            send = new Payloads.SetMode(target.companionId(), mode, false);
        }
        // Sends first, then plays the click and closes.
        Services.NETWORK.sendToServer(send);
        CompanionScreenBase.clickSound();
        Screens.set(null);
    }

    /** A click on the wheel: closes when nothing is picked, otherwise confirms. */
    private void click(final int picked) {
        // Records the pressed pick before acting on it.
        this.hovered = picked;
        if (RadialLayout.onClick(picked) == RadialLayout.Action.CLOSE) {
            Screens.set(null);
            return;
        }
        this.confirm(picked);
    }

    /** A release of the use button: confirms unless nothing is picked. */
    private void useReleased(final int picked) {
        // A release with nothing picked gives STAY_OPEN, so letting go before aiming leaves the
        // wheel up.
        if (RadialLayout.onUseRelease(picked) == RadialLayout.Action.CONFIRM) {
            this.confirm(picked);
        }
    }

    /** Escape closes, Tab cycles the target, 1 to 8 pick a wedge, 9 the hub and 0 the recall. */
    private boolean key(final int key) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            Screens.set(null);
            return true;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            ClientState.cycle(1);
            return true;
        }
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_8) {
            // GLFW's codes for keys 1 to 8 run consecutively, so key - GLFW_KEY_1 gives wedges 0
            // to 7.
            this.confirm(key - GLFW.GLFW_KEY_1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_9) {
            this.confirm(RadialLayout.HUB);
            return true;
        }
        if (key == GLFW.GLFW_KEY_0) {
            // The recall key goes through confirm like a click on the pill.
            this.confirm(RadialLayout.RECALL);
            return true;
        }
        return false;
    }

    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        // No background: only the wheel is drawn over the world.
        this.draw(graphics, mouseX, mouseY);
    }

    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                  final float partialTick) {
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // A left click picks with pressed true, so it can choose a target even before the mouse
        // has moved.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            this.click(this.pick(event.x(), event.y(), true));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // The right-button release uses the hover pick, so it returns NONE until the mouse
            // moves.
            this.useReleased(this.pick(event.x(), event.y()));
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // The wheel's own keys come first; anything else falls back to Screen handling.
        return this.key(event.key()) || super.keyPressed(event);
    }

    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                 final double scrollX, final double scrollY) {
        // Scrolling down steps forward.
        ClientState.cycle(scrollY > 0 ? -1 : 1);
        // Always consumed, so scrolling never reaches anything behind the wheel.
        return true;
    }

    public static void open(final @Nullable UUID companion) {
        // A null id keeps the current highlight.
        if (companion != null) {
            ClientState.highlight(companion);
        }
        // With no highlighted entry, an action-bar message is shown and no screen opens.
        if (ClientState.highlightedEntry() == null) {
            Screens.actionBar(Component.translatable("gui.nerocompanion.remote.none"));
            return;
        }
        Screens.set(new RemoteRadialScreen());
    }
}
