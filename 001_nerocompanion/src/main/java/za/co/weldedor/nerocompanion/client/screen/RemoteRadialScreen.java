package za.co.weldedor.nerocompanion.client.screen;

import java.util.Optional;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphics;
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
 * The Companion Remote wheel: the eight modes arranged around a centre
 * button (Come here), with a recall pill below.
 *
 * <ul>
 *   <li>A left click commits the pick under the cursor, or closes the wheel.</li>
 *   <li>Releasing the right button over a pick may commit it.</li>
 *   <li>Number keys <b>1–8</b> pick directly, <b>9</b> is FOLLOW, <b>0</b>
 *       recalls, Tab and the scroll wheel cycle targets, Escape closes.</li>
 * </ul>
 *
 * <p>Every positional choice lives in {@link RadialLayout}. A disabled mode
 * flashes its denial reason instead of being sent.</p>
 */
public class RemoteRadialScreen extends Screen {

	/** Wedge geometry: {textureU, w, h, dxLeft, dyTop, iconDx, iconDy}. */
	private static final int[][] WEDGES = {
			{0, 30, 27, 15, 40, 0, -27},
			{32, 31, 31, -6, 37, 19, -19},
			{64, 27, 30, -13, 15, 27, 0},
			{96, 31, 31, -6, -6, 19, 19},
			{128, 30, 27, 15, -13, 0, 27},
			{160, 31, 31, 37, -6, -19, 19},
			{192, 27, 30, 40, 15, -27, 0},
			{224, 31, 31, 37, 37, -19, -19}};

	/** The wheel's live target: the companion highlighted on the HUD. */
	@Nullable
	private static Payloads.HudEntry target() {
		// Read fresh on each call, so Tab or scroll cycling retargets the wheel at once.
		return ClientState.highlightedEntry();
	}

	/** −2 = close; −1 = centre (Come here); 0–7 = mode index; 8 = recall. */
	private int hovered = -2;

	/**
	 * Once set it stays set for the life of the wheel.
	 */
	private boolean moved; // the cursor left the dead zone at least once

	/** The first cursor point seen: the dead-zone measure is a drag from here. */
	private double startX = Double.NaN, startY = Double.NaN;

	/**
	 * Set to 8 by a denied pick, counted down once per tick.
	 */
	private int flash; // denial flash ticks

	public RemoteRadialScreen() {
		super(Component.translatable("gui.nerocompanion.radial.title"));
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void tick() {
		// Besides counting down the flash, the wheel closes on any tick where no companion is
		// highlighted.
		if (flash > 0) flash--;
		// No target left: close.
		if (target() == null) Screens.set(null);
	}

	/** The reason a mode can't be picked on the target, or null when it can. */
	@Nullable
	private Component denial(Payloads.HudEntry t, CompanionMode mode) {
		if (!t.supports(mode)) {
			Optional<ChipKind> chip = ChipEffects.unlockerOf(mode);
			// The chip reason shows only when the target needs a chip and some chip unlocks the
			// mode; otherwise the reason names the type.
			return t.needsChip(mode) && chip.isPresent()
					? Component.translatable("gui.nerocompanion.reason.chip",
							Component.translatable("item.nerocompanion." + chip.get().itemName(1)))
					: Component.translatable("gui.nerocompanion.reason.type",
							ClientText.typeName(t.type()));
		}
		// Low battery blocks the modes that drain it.
		if (t.has(4) && mode.isActiveDrain()) {
			return Component.translatable("gui.nerocompanion.reason.low_battery");
		}
		return null;
	}

	/** The index under the cursor (see {@link #hovered}). */
	private int pick(double mx, double my) {
		return pick(mx, my, false);
	}

	private int pick(double mx, double my, boolean click) {
		double dx = mx - width / 2;
		double dy = my - RadialLayout.centreY(height);
		// The first cursor point seen, from a draw or a click, anchors the dead zone, not the
		// wheel's centre.
		if (Double.isNaN(startX)) {
			startX = mx;
			startY = my;
		}
		// moved latches: coming back into the dead zone does not clear it.
		if (RadialLayout.movedOff(mx - startX, my - startY)) moved = true;
		return RadialLayout.pick(dx, dy, moved, click, hovered);
	}

	// --- Drawing --------------------------------------------------------------------

	/** Draw the target strip, the wheel, the description line and the recall pill. */
	private void draw(GuiGraphics g, int mx, int my) {
		Payloads.HudEntry t = target();
		if (t == null) return;
		int cx = width / 2, cy = RadialLayout.centreY(height);
		// Redone every frame, so a click or release sees the same state the wheel last showed.
		hovered = pick(mx, my);

		// The target strip: portrait + name (+ a hint that Tab cycles).
		Sheet.nine(g, cx - 60, cy - 66, 120, 14, 0, 240, 4);
		Sheet.blit(g, cx - 56, cy - 63, 32 + 8 * ClientText.typeIndex(t.type()), 56, 8, 8);
		Component plate = t.name().isEmpty()
				? ClientText.typeName(t.type())
				: Component.translatable("gui.nerocompanion.radial.target",
						ClientText.displayName(t.name(), t.type()),
						ClientText.typeName(t.type()));
		String plateText = plate.getString();
		boolean several = ClientState.hud().stream().filter(e -> e.has(1)).count() > 1;
		// More than one matching entry narrows the name to 60 pixels to leave room for the cycle
		// hint.
		int room = several ? 60 : 104;
		g.drawString(font, fit(plateText, room), cx - 46, cy - 63, 0xFFE8ECF4, false);
		if (several) {
			g.drawString(font, fit(Component.translatable("gui.nerocompanion.radial.cycle_hint").getString(), 50),
					cx + 8, cy - 63, 0xFF8A93A6, false);
		}

		// The eight wedges: current, hovered or plain, dimmed when disabled.
		CompanionMode[] modes = CompanionMode.values();
		// Wedge i is mode i and is labelled i + 1, matching the number keys. Eight wedges need at
		// least eight modes.
		for (int i = 0; i < 8; i++) {
			int[] w = WEDGES[i];
			CompanionMode mode = modes[i];
			boolean disabled = denial(t, mode) != null;
			int row = mode == t.mode()
					? 208 : hovered == i ? 144 : 112;
			// Only a plain wedge is dimmed when disabled. A current or hovered wedge keeps full
			// alpha.
			Sheet.blit(g, cx - w[3], cy - w[4], w[1], w[2], w[0], row, w[1], w[2],
					disabled && row == 112 ? 0x80FFFFFF : 0xFFFFFFFF);
			// The mode's icon, from the second row when disabled.
			Sheet.blit(g, cx + w[5] - 8, cy + w[6] - 8, 16 * i, disabled ? 16 : 0, 16, 16);
			// The digit: a plain string at the wedge's outward radius.
			double rad = Math.toRadians(i * 45.0);
			// Digits sit 46 pixels out, clockwise from the top in 45° steps. For i = 2, sin 90° =
			// 1 and cos 90° = 0, so lx = cx + 44 and ly = cy - 4.
			int lx = cx + (int) Math.round(Math.sin(rad) * 46) - 2;
			int ly = cy - (int) Math.round(Math.cos(rad) * 46) - 4;
			g.drawString(font, String.valueOf(i + 1), lx, ly, 0xFF8A93A6, false);
		}

		// The centre button (Come here).
		Sheet.blit(g, cx - 14, cy - 14, hovered == -1 ? 112 : 224,
				hovered == -1 ? 80 : 176, 28, 28);
		Sheet.blit(g, cx - 8, cy - 8, 112, 32, 16, 16);

		// A pointer dot toward the hovered wedge.
		if (hovered >= 0 && hovered < 8) {
			double rad = Math.toRadians(hovered * 45.0);
			Sheet.blit(g, cx + (int) Math.round(Math.sin(rad) * 10) - 4,
					cy - (int) Math.round(Math.cos(rad) * 10) - 4,
					176, 80, 8, 8);
		}

		// The description line: the mode's blurb, its denial, or the other buttons.
		Component line = null;
		int colour = 0xFFE8ECF4;
		if (hovered >= 0 && hovered < 8) {
			CompanionMode mode = modes[hovered];
			Component denial = denial(t, mode);
			if (denial != null) {
				// With flash counting down from 8, the reason swaps white and red in two-tick
				// runs, then stays red.
				line = denial;
				// Only the reason flashes; legal directions must not blink.
				colour = flash > 0 && flash % 4 < 2 ? 0xFFE8ECF4 : 0xFFFF7A7A;
			} else {
				line = Component.translatable("gui.nerocompanion.radial.line",
						ClientText.modeName(mode),
						Component.translatable("mode.nerocompanion." + mode.id() + ".tip"));
			}
		} else if (hovered == -1) {
			line = Component.translatable("gui.nerocompanion.radial.come_here");
		} else if (hovered == 8) {
			line = Component.translatable("gui.nerocompanion.companion.recall.tip");
		}
		if (line != null) {
			String text = fit(line.getString(), 176);
			int lw = font.width(text);
			int ly = cy + 52;
			g.fill(cx - lw / 2 - 3, ly - 2, cx - lw / 2 + lw + 3, ly + 10, 0xB0000000);
			g.drawString(font, text, cx - lw / 2, ly, colour, false);
		}

		// The recall pill, below the wheel.
		boolean pillHot = hovered == 8;
		int pillX = cx - 56, pillY = cy + 64, pillW = 112;
		g.fill(pillX, pillY, pillX + pillW, pillY + 14, pillHot ? 0xFF5F8FAD : 0xFF56CCC4);
		g.fill(pillX + 1, pillY + 1, pillX + pillW - 1, pillY + 14 - 1,
				pillHot ? 0xFF16344A : 0xFF0C1E2B);
		String pill = fit(Component.translatable("gui.nerocompanion.radial.recall").getString(), pillW - 6);
		g.drawString(font, pill, cx - font.width(pill) / 2, pillY + 3, 0xFFE8ECF4, false);
	}

	/**
	 * The same fit as CompanionScreenBase, repeated because this is a plain Screen.
	 */
	private String fit(String text, int width) {
		if (font.width(text) <= width) return text;
		return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
	}

	// --- Input ------------------------------------------------------------------------

	/** Commit a pick: −2 closes, −1 calls the companion over, 8 recalls, 0–7 set a mode. */
	private void confirm(int index) {
		// The target is read again at commit. If it is gone, the wheel just closes.
		Payloads.HudEntry t = target();
		if (t == null) {
			Screens.set(null);
			return;
		}
		if (index == -2) {
			Screens.set(null);
			return;
		}
		CustomPacketPayload payload;
		if (index == -1) {
			payload = new Payloads.SetMode(t.companionId(), CompanionMode.FOLLOW, true);
		} else if (index == 8) {
			payload = new Payloads.Recall(t.companionId());
		} else {
			CompanionMode mode = CompanionMode.values()[index];
			// Nothing is sent for a denied pick.
			if (denial(t, mode) != null) {
				// A denied pick flashes its reason and keeps the wheel open.
				flash = 8;
				return;
			}
			// Picking the mode already set closes without sending.
			if (mode == t.mode()) {
				CompanionScreenBase.clickSound();
				Screens.set(null);
				return;
			}
			payload = new Payloads.SetMode(t.companionId(), mode, false);
		}
		// The sound and the close come only after a payload is sent.
		Services.NETWORK.sendToServer(payload);
		CompanionScreenBase.clickSound();
		Screens.set(null);
	}

	/** A click either closes the wheel or commits the pick. */
	private void click(int picked) {
		hovered = picked;
		if (RadialLayout.onClick(picked) == RadialLayout.Action.CLOSE) {
			Screens.set(null);
		} else {
			confirm(picked);
		}
	}

	/** The right button coming up: commits the pick when the layout says so. */
	private void useReleased(int picked) {
		if (RadialLayout.onUseRelease(picked) == RadialLayout.Action.CONFIRM) confirm(picked);
	}

	private boolean key(int key) {
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			Screens.set(null);
			return true;
		}
		if (key == GLFW.GLFW_KEY_TAB) { // cycle the target
			ClientState.cycle(1);
			return true;
		}
		// GLFW digit keys are consecutive, so key 1 gives index 0 and key 8 gives index 7.
		if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_8) {
			confirm(key - GLFW.GLFW_KEY_1);
			return true;
		}
		// 9 goes the centre's way and 0 goes the recall pill's.
		if (key == GLFW.GLFW_KEY_9) {
			confirm(-1);
			return true;
		}
		if (key == GLFW.GLFW_KEY_0) {
			confirm(8);
			return true;
		}
		return false;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// super.render() is not called, so no child widgets draw either.
		draw(g, mouseX, mouseY); // no background dim: the gameplay HUD stays visible
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// No world dim: the wheel floats over the HUD.
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() == InputConstants.MOUSE_BUTTON_LEFT) {
			// Only a click passes true into pick; a right-button release passes false.
			click(pick(event.x(), event.y(), true));
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event.button() == InputConstants.MOUSE_BUTTON_RIGHT) {
			useReleased(pick(event.x(), event.y()));
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		return key(event.key()) || super.keyPressed(event);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		// Upward scroll cycles back. Downward, zero and horizontal-only scrolls all cycle forward.
		ClientState.cycle(scrollY > 0 ? -1 : 1);
		return true;
	}

	// --- Open paths ---------------------------------------------------------------------

	/** Open the wheel for the given companion, or the one already highlighted. */
	public static void open(@Nullable UUID companion) {
		// The given companion is highlighted first. If nothing ends up highlighted, an action-bar
		// notice shows and no wheel opens.
		if (companion != null) ClientState.highlight(companion);
		if (ClientState.highlightedEntry() == null) {
			Screens.actionBar(Component.translatable("gui.nerocompanion.remote.none"));
			return;
		}
		Screens.set(new RemoteRadialScreen());
	}

}
