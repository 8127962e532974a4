/*
 * Abstract base for companion container screens that draws a framed hull with a title, a subtitle,
 * a corner close button and a one-line footer, then lets the subclass paint the body through
 * drawBody. Input goes to the subclass hooks (click, key, scroll, drag) before the container's own
 * handling, and Escape or the corner button always goes through escape(). The footer text and
 * colour are set by showFeedback, hint and deny. startWaiting starts a tick counter in
 * containerTick that replaces the footer with a no-answer denial after WAIT_TICKS. Tooltips are
 * gathered into pendingTooltip while drawing and queued only after the container has drawn.
 */
package za.co.weldedor.nerocompanion.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import za.co.weldedor.nerocompanion.client.gui.Sheet;
import za.co.weldedor.nerocompanion.client.gui.TextWrap;
import za.co.weldedor.nerocompanion.network.Feedbacks;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.registry.ModSounds;

public abstract class CompanionScreenBase<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {

    /**
     * Height in pixels of the footer strip at the bottom of the hull; the footer text sits 3
     * pixels below the strip's top.
     */
    protected static final int FOOTER = 14;
    /**
     * startWaiting sets waiting to 0 and each tick adds one, so the denial fires on the 101st
     * tick, when the counter reaches 101.
     */
    protected static final int WAIT_TICKS = 100;

    /**
     * Reset to null at the start of every frame, so a tooltip shows only if something set it
     * during that frame's drawing.
     */
    @Nullable private List<Component> pendingTooltip;
    @Nullable private Component footer;
    /**
     * Paired with footer; ignored while waiting, when the waiting line is drawn in the hint grey.
     */
    private int footerColour = 0xFF8A93A6;
    /**
     * -1 means not waiting; any value from 0 up is the number of ticks since startWaiting.
     */
    private int waiting = -1;

    protected CompanionScreenBase(final T menu, final Inventory inventory,
                                  final Component title, final int width, final int height) {
        super(menu, inventory, title, width, height);
    }

    @Override
    protected void init() {
        super.init();
        // Recentres vertically but never above 2 pixels; with height 200 and imageHeight 210, (200
        // - 210) / 2 = -5 becomes 2.
        this.topPos = Math.max(2, (this.height - this.imageHeight) / 2);
    }

    /** Caption under the title. */
    protected abstract Component subtitle();

    /** Paint the body beneath the title bar. */
    protected abstract void drawBody(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Body click, in screen coordinates. Only fires for clicks the title bar did
     * not take.
     */
    protected boolean click(final double mouseX, final double mouseY, final int button) {
        // Returning false lets the click fall through to the container's own mouseClicked.
        return false;
    }

    /**
     * Runs after Escape is handled but before a focused typing box, so returning true here keeps a
     * key from the box.
     */
    protected boolean key(final int key) {
        return false;
    }

    /**
     * Receives only the vertical scroll amount; horizontal scroll never reaches this hook.
     */
    protected boolean scroll(final double mouseX, final double mouseY, final double amount) {
        return false;
    }

    protected boolean drag(final double mouseX, final double mouseY, final int button,
                           final double dx, final double dy) {
        return false;
    }

    /** The text box that takes key presses while focused, or {@code null}. */
    @Nullable
    protected EditBox typingBox() {
        // While the returned box is focused, keyPressed hands it every key that Escape and key()
        // did not take.
        return null;
    }

    /**
     * Both the Escape key and the corner button land here, so overriding this changes both.
     */
    protected void escape() {
        this.onClose();
    }

    /**
     * A companion answer, shown in the footer. A blank key shows nothing.
     */
    protected void showFeedback(final Payloads.Feedback feedback) {
        // An empty key leaves whatever footer was showing before.
        if (feedback.key().isEmpty()) {
            return;
        }
        this.footer = Feedbacks.component(feedback);
        // Failure uses the same colour as deny.
        this.footerColour = feedback.ok() ? 0xFF7CE08A : 0xFFFF7A7A;
    }

    protected void hint(final Component text) {
        this.footer = text;
        // Same grey as the subtitle and the waiting line.
        this.footerColour = 0xFF8A93A6;
    }

    protected void deny(final Component text) {
        this.footer = text;
        this.footerColour = 0xFFFF7A7A;
    }

    protected void startWaiting() {
        // Zero starts the count; the footer shows the waiting text from the next frame.
        this.waiting = 0;
    }

    protected void stopWaiting() {
        // Stops the timeout without touching the footer, which shows again once waiting ends.
        this.waiting = -1;
    }

    protected boolean isWaiting() {
        return this.waiting >= 0;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The pre-increment runs only while waiting, because && skips it when waiting is -1.
        if (this.waiting >= 0 && ++this.waiting > WAIT_TICKS) {
            this.waiting = -1;
            this.deny(Component.translatable("gui.nerocompanion.no_answer"));
        }
    }

    protected void tooltip(final Component... lines) {
        // Each call replaces the earlier one, so the last tooltip set in a frame wins.
        this.pendingTooltip = List.of(lines);
    }

    protected void tooltip(final List<Component> lines) {
        // copyOf keeps a snapshot, so later changes to the caller's list do not alter the tooltip.
        this.pendingTooltip = List.copyOf(lines);
    }

    protected static void clickSound() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(ModSounds.UI_CLICK.get(), 1f));
    }

    protected static boolean inside(final double mouseX, final double mouseY,
                                    final int x, final int y, final int width, final int height) {
        // Half-open: the right and bottom edges are outside, so a box at x with width 11 covers x
        // up to but not including x + 11.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    protected void text(final GuiGraphicsExtractor graphics, final Component value,
                        final int x, final int y, final int colour) {
        graphics.text(this.font, value, x, y, colour, false);
    }

    protected void text(final GuiGraphicsExtractor graphics, final String value,
                        final int x, final int y, final int colour) {
        graphics.text(this.font, value, x, y, colour, false);
    }

    /** Clip to the width with an ellipsis. */
    protected String fit(final String value, final int width) {
        if (this.font.width(value) <= width) {
            return value;
        }
        // Leaves room for the ellipsis itself; the max keeps the width from going negative on very
        // narrow fields.
        final String cut = this.font.plainSubstrByWidth(value,
                Math.max(0, width - this.font.width("\u2026")));
        return cut + "\u2026";
    }

    /** Word-wrap to the given line widths. */
    protected List<String> wrap(final String text, final int... widths) {
        return TextWrap.wrap(text, this.font::width, widths);
    }

    protected String fitWords(final String text, final int width) {
        return TextWrap.fitWords(text, this.font::width, width);
    }

    protected void button(final GuiGraphicsExtractor graphics, final int x, final int y,
                          final int width, final int height, final Component label,
                          final boolean enabled, final boolean hovered,
                          final boolean primary, final boolean selected) {
        // Disabled beats selected, which beats hovered, for the fill colour.
        final int body = !enabled ? 0xFF12161F
                : selected ? 0xFF123042 : hovered ? 0xFF16344A : 0xFF0C1E2B;
        // For the edge, hover beats primary and selected, so a hovered primary button shows the
        // hover edge.
        final int edge = !enabled ? 0xFF262B33
                : hovered ? 0xFF5F8FAD : primary || selected ? 0xFF56CCC4 : 0xFF2E4A5A;
        graphics.fill(x, y, x + width, y + height, edge);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, body);
        final int colour = enabled ? 0xFFE8ECF4 : 0xFF8A94A2;
        // Two pixels of padding on each side inside the one-pixel border.
        final String fitted = this.fit(label.getString(), width - 4);
        // Centres the label on both axes, taking an 8-pixel-tall line for the vertical centring.
        graphics.text(this.font, fitted, x + (width - this.font.width(fitted)) / 2,
                y + (height - 8) / 2, colour, false);
    }

    private void drawHull(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final int x = this.leftPos;
        final int y = this.topPos;
        final int w = this.imageWidth;
        final int h = this.imageHeight;
        // Three nested fills, each inset by one pixel, make the outer frame, a dark rim and the
        // panel face.
        graphics.fill(x, y, x + w, y + h, 0xFF2A3A4D);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF05080D);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF141C26);
        // The footer strip is drawn over the panel face, inside the two-pixel frame.
        graphics.fill(x + 2, y + h - FOOTER, x + w - 2, y + h - 2, 0xFF0B1119);
        // w - 24 keeps the title clear of the close button at the top right.
        this.text(graphics, this.fitWords(this.getTitle().getString(), w - 24),
                x + 8, y + 6, 0xFFE8ECF4);
        this.text(graphics, this.fitWords(this.subtitle().getString(), w - 16),
                x + 8, y + 17, 0xFF8A93A6);
        // The 11 by 11 close box; handleClick tests the same rectangle, so the two must change
        // together.
        final int cx = x + w - 11;
        final int cy = y + 5;
        final boolean hot = inside(mouseX, mouseY, cx, cy, 11, 11);
        graphics.fill(cx, cy, cx + 11, cy + 11, hot ? 0xFF5F8FAD : 0xFF2E4A5A);
        graphics.fill(cx + 1, cy + 1, cx + 10, cy + 10, hot ? 0xFF16344A : 0xFF0C1E2B);
        Sheet.blit(graphics, cx + 1, cy + 1, 200, 240, 8, 8);
        if (hot) {
            // Only queued here; flushTooltip shows it after the container has drawn.
            this.tooltip(Component.translatable("gui.back"));
        }
        // While waiting, the waiting text replaces the footer without clearing it.
        final Component line = this.isWaiting()
                ? Component.translatable("gui.nerocompanion.waiting") : this.footer;
        if (line != null) {
            this.text(graphics, this.fitWords(line.getString(), w - 16),
                    x + 8, y + h - FOOTER + 3,
                    this.isWaiting() ? 0xFF8A93A6 : this.footerColour);
        }
    }

    private void drawAll(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                         final float partialTick) {
        // Cleared before drawing so hull or body hovers this frame can set it again.
        this.pendingTooltip = null;
        this.drawHull(graphics, mouseX, mouseY);
        // The body comes after the hull so it paints over the panel face.
        this.drawBody(graphics, mouseX, mouseY, partialTick);
    }

    /** Queue the tooltip gathered this frame, after the container has drawn. */
    private void flushTooltip(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final List<Component> lines = this.pendingTooltip;
        if (lines == null || lines.isEmpty()) {
            return;
        }
        final List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (final Component line : lines) {
            // Each line wraps at 200 pixels, so one long line can become several tooltip rows.
            wrapped.addAll(this.font.split(line, 200));
        }
        graphics.setTooltipForNextFrame(wrapped, mouseX, mouseY);
    }

    @Override
    public void extractContents(final GuiGraphicsExtractor graphics, final int mouseX,
                                final int mouseY, final float partialTick) {
        // Hull and body first, then the container draws slots and items over them, then the
        // tooltip is queued last.
        this.drawAll(graphics, mouseX, mouseY, partialTick);
        super.extractContents(graphics, mouseX, mouseY, partialTick);
        this.flushTooltip(graphics, mouseX, mouseY);
    }

    /**
     * An empty body keeps the default title and inventory labels from being drawn over the hull.
     */
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX,
                                 final int mouseY) {
        // The hull draws the title and footer instead.
    }

    private boolean handleClick(final double mouseX, final double mouseY, final int button) {
        final int cx = this.leftPos + this.imageWidth - 11;
        final int cy = this.topPos + 5;
        // Only the left button closes; other buttons on the corner box go to the subclass click
        // hook.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && inside(mouseX, mouseY, cx, cy, 11, 11)) {
            clickSound();
            this.escape();
            // Returning true keeps the container from also handling the close click.
            return true;
        }
        return this.click(mouseX, mouseY, button);
    }

    private boolean handleKey(final int key) {
        // Escape closes, like the corner button.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape is checked before the typing box, so a focused box never receives Escape.
            this.escape();
            return true;
        }
        return this.key(key);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (this.handleClick(event.x(), event.y(), event.button())) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double diffX, final double diffY) {
        if (this.drag(event.x(), event.y(), event.button(), diffX, diffY)) {
            return true;
        }
        return super.mouseDragged(event, diffX, diffY);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (this.handleKey(event.key())) {
            return true;
        }
        final EditBox box = this.typingBox();
        // Returns true whether or not the box used the key, so the container's own key handling is
        // skipped while typing.
        if (box != null && box.isFocused()) {
            box.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                 final double scrollX, final double scrollY) {
        // Only the vertical amount goes to the hook; the full event still reaches super when the
        // hook declines.
        if (this.scroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
