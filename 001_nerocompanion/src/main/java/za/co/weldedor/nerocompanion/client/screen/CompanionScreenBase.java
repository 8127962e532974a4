package za.co.weldedor.nerocompanion.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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

/**
 * The shared shell for the companion container screens: a drawn-in-code
 * panel, a one-line subtitle, a footer strip that shows the server's answer
 * or a local notice, and one path for every click, key, scroll and drag.
 */
public abstract class CompanionScreenBase<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {

	/** The footer strip's height: the last-known reason and confirmations show here. */
	protected static final int FOOTER = 14;

	/** How long a screen waits for the server's answer — ticks. */
	protected static final int WAIT_TICKS = 100;

	/** A tooltip to raise this frame, or null (see {@link #tooltip}). */
	@Nullable private List<Component> pendingTooltip;

	/** The footer's current line: the server's last word, or a local notice. */
	@Nullable private Component footer;
	/**
	 * The same grey hint() uses, so a fresh screen's footer reads as a hint until something sets
	 * it.
	 */
	private int footerColour = 0xFF8A93A6;

	/** Set after a request that expects an answer; counts up until it comes. */
	private int waiting = -1;

	/**
	 * The panel size must be set here, before init() centres the panel from imageWidth and
	 * imageHeight.
	 */
	protected CompanionScreenBase(T menu, Inventory inventory, Component title, int width, int height) {
		super(menu, inventory, title);
		this.imageWidth = width;
		this.imageHeight = height;
	}

	@Override
	protected void init() {
		// super.init() centres the panel; topPos is then redone so a short window never pushes it
		// off the top. Example: height 200, imageHeight 220 gives (200 - 220) / 2 = -10, clamped
		// to 2.
		super.init();
		// Keep the panel at least two pixels below the top edge.
		this.topPos = Math.max(2, (this.height - this.imageHeight) / 2);
	}

	// --- The page's own work -----

	/** The slim line under the title. */
	protected abstract Component subtitle();

	/** Draw the page inside the panel. */
	protected abstract void drawBody(GuiGraphics g, int mouseX, int mouseY, float partialTick);

	/** A click that did not land on the shell's close control. */
	protected boolean click(double mx, double my, int button) {
		return false;
	}

	/** A key the page handles itself (Escape is taken first). */
	protected boolean key(int key) {
		return false;
	}

	protected boolean scroll(double mx, double my, double amount) {
		return false;
	}

	protected boolean drag(double mx, double my, int button, double dx, double dy) {
		return false;
	}

	/** The box that should take typed keys when focused, or null if none. */
	@Nullable protected EditBox typingBox() {
		return null;
	}

	/** The close gesture: Escape and the ✕ button both come here. */
	protected void escape() {
		onClose();
	}

	// --- The footer: the server's word ----------------------------------

	/** Show the server's answer; an empty key shows nothing. */
	protected void showFeedback(Payloads.Feedback feedback) {
		// An empty key leaves the previous footer line and its colour in place.
		if (feedback.key().isEmpty()) return;
		footer = Feedbacks.component(feedback);
		footerColour = feedback.ok() ? 0xFF7CE08A : 0xFFFF7A7A;
	}

	/** A quiet local hint. */
	protected void hint(Component text) {
		footer = text;
		footerColour = 0xFF8A93A6;
	}

	/** A local refusal: something the screen can see without asking the server. */
	protected void deny(Component text) {
		footer = text;
		footerColour = 0xFFFF7A7A;
	}

	// --- Waiting on the server ------------------------------------------

	/** Start waiting; a quiet line says so until the answer (or the patience) runs out. */
	protected void startWaiting() {
		waiting = 0;
	}

	protected void stopWaiting() {
		waiting = -1;
	}

	protected boolean isWaiting() {
		return waiting >= 0;
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// Only a started wait counts. An answer must call stopWaiting() within WAIT_TICKS, or the
		// footer turns to the no-answer refusal on the 101st tick.
		if (waiting < 0) return;
		if (++waiting > WAIT_TICKS) {
			waiting = -1;
			deny(Component.translatable("gui.nerocompanion.no_answer"));
		}
	}

	// --- Tooltips, raised once per frame --------------------------------

	/** Queue a tooltip for this frame; it is raised after the screen draws. */
	protected void tooltip(Component... lines) {
		// The last call in a frame wins. List.of and List.copyOf reject null lines.
		pendingTooltip = List.of(lines);
	}

	protected void tooltip(List<Component> lines) {
		pendingTooltip = List.copyOf(lines);
	}

	// --- Drawing helpers the pages share ---------------------------------

	protected static void clickSound() {
		Minecraft.getInstance().getSoundManager()
				.play(SimpleSoundInstance.forUI(ModSounds.UI_CLICK.get(), 1.0f));
	}

	/** The point is over the rectangle. */
	protected static boolean inside(double mx, double my, int x, int y, int w, int h) {
		// The right and bottom edges are excluded. For x = 10 and w = 11, mx 10 through 20.99 is
		// inside and 21 is not.
		return mx >= x && my >= y && mx < x + w && my < y + h;
	}

	protected void text(GuiGraphics g, Component text, int x, int y, int colour) {
		g.drawString(this.font, text, x, y, colour, false);
	}

	protected void text(GuiGraphics g, String text, int x, int y, int colour) {
		g.drawString(this.font, text, x, y, colour, false);
	}

	/** Fit a string into a width, ending in an ellipsis when it has to cut. */
	protected String fit(String text, int width) {
		if (this.font.width(text) <= width) return text;
		// The ellipsis's width is held back from the cut. A width narrower than the ellipsis gives
		// just "…", which can still overrun.
		String cut = this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("…")));
		return cut + "…";
	}

	/** Word-wrap for the page's own paragraphs. */
	protected List<String> wrap(String text, int... widths) {
		return TextWrap.wrap(text, this.font::width, widths);
	}

	/** Fit a line word by word within {@code width}. */
	protected String fitWords(String text, int width) {
		return TextWrap.fitWords(text, this.font::width, width);
	}

	/** The panel's clickable button: a filled body inside a one-pixel edge. */
	protected void button(GuiGraphics g, int x, int y, int w, int h, Component label,
			boolean enabled, boolean hovered, boolean primary, boolean selected) {
		// Disabled outranks everything. For the body, selected outranks hovered; for the edge,
		// hovered outranks primary and selected.
		int body = !enabled ? 0xFF12161F : selected ? 0xFF123042
				: hovered ? 0xFF16344A : 0xFF0C1E2B;
		int edge = !enabled ? 0xFF262B33
				: hovered ? 0xFF5F8FAD : primary ? 0xFF56CCC4 : selected ? 0xFF56CCC4 : 0xFF2E4A5A;
		g.fill(x, y, x + w, y + h, edge);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, body);
		int colour = !enabled ? 0xFF8A94A2 : 0xFFE8ECF4;
		// With h = 20 this puts the text 6 pixels down.
		int textY = y + (h - 8) / 2;
		// Leaves two pixels each side inside the edge.
		String fitted = fit(label.getString(), w - 4);
		text(g, fitted, x + (w - this.font.width(fitted)) / 2, textY, colour);
	}

	// --- The shell: one method draws it all, one raises the tooltip ------

	private void drawHull(GuiGraphics g, int mx, int my) {
		int x = this.leftPos, y = this.topPos, w = this.imageWidth, h = this.imageHeight;
		// Each fill paints over the last, so the order makes the outer edges and the footer strip.
		// Reordering hides them.
		g.fill(x, y, x + w, y + h, 0xFF2A3A4D);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF05080D);
		g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF141C26);
		g.fill(x + 2, y + h - FOOTER, x + w - 2, y + h - 2, 0xFF0B1119);

		// Title and subtitle.
		text(g, fitWords(getTitle().getString(), w - 24), x + 8, y + 6, 0xFFE8ECF4);
		text(g, fitWords(subtitle().getString(), w - 16), x + 8, y + 17, 0xFF8A93A6);

		// The ✕ close control.
		int cx = x + w - 11, cy = y + 5;
		boolean hot = inside(mx, my, cx, cy, 11, 11);
		g.fill(cx, cy, cx + 11, cy + 11, hot ? 0xFF5F8FAD : 0xFF2E4A5A);
		g.fill(cx + 1, cy + 1, cx + 10, cy + 10, hot ? 0xFF16344A : 0xFF0C1E2B);
		Sheet.blit(g, cx + 1, cy + 1, 200, 240, 8, 8);
		if (hot) tooltip(Component.translatable("gui.back"));

		// While waiting, the waiting line hides the footer. The footer is kept and comes back when
		// waiting ends.
		Component line = isWaiting() ? Component.translatable("gui.nerocompanion.waiting") : footer;
		if (line != null) {
			text(g, fitWords(line.getString(), w - 16), x + 8, y + h - FOOTER + 3,
					isWaiting() ? 0xFF8A93A6 : footerColour);
		}
	}

	private void drawAll(GuiGraphics g, int mx, int my, float partialTick) {
		// Cleared each frame, so a tooltip shows only while something calls tooltip() in that
		// frame.
		this.pendingTooltip = null;
		drawHull(g, mx, my);
		drawBody(g, mx, my, partialTick);
	}

	private void flushTooltip(GuiGraphics g, int mx, int my) {
		List<Component> lines = this.pendingTooltip;
		if (lines == null || lines.isEmpty()) return;
		List<FormattedCharSequence> wrapped = new ArrayList<>();
		// Each line wraps at 200 pixels on its own, then all are raised as one tooltip.
		for (Component line : lines) wrapped.addAll(this.font.split(line, 200));
		g.setTooltipForNextFrame(wrapped, mx, my);
	}

	// --- Wiring each feature screen uses -----------------------------------

	@Override
	protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
		// Shell and page both draw here, inside super.render(), so tooltips they queue exist by
		// the time render() flushes them.
		drawAll(g, mouseX, mouseY, partialTick);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		super.render(g, mouseX, mouseY, partialTick);
		// Must come after super.render(), which is where this frame's tooltip gets queued.
		flushTooltip(g, mouseX, mouseY);
	}

	@Override
	protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
		// The shell draws its own title and subtitle.
	}

	private boolean handleClick(double mx, double my, int button) {
		int cx = this.leftPos + this.imageWidth - 11, cy = this.topPos + 5;
		// Only the left button closes. Other buttons over the control go on to the page.
		if (button == 0 && inside(mx, my, cx, cy, 11, 11)) {
			clickSound();
			escape();
			return true;
		}
		return click(mx, my, button);
	}

	private boolean handleKey(int key) {
		// Escape is taken before the page and before any focused box, so typing can never swallow
		// the close gesture.
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			escape();
			return true;
		}
		return key(key);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (handleClick(event.x(), event.y(), event.button())) return true;
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (drag(event.x(), event.y(), event.button(), dx, dy)) return true;
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (handleKey(event.key())) return true;
		EditBox box = typingBox();
		// A focused box takes every key, even ones it ignores, so letters never reach
		// super.keyPressed, where the inventory key would close the screen.
		if (box != null && box.isFocused()) {
			box.keyPressed(event);
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		// Pages get only the vertical amount. Horizontal scrolling goes straight to super.
		if (scroll(mx, my, scrollY)) return true;
		return super.mouseScrolled(mx, my, scrollX, scrollY);
	}

}
