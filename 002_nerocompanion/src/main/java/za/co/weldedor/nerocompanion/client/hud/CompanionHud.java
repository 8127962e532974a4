package za.co.weldedor.nerocompanion.client.hud;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import za.co.weldedor.nerocompanion.client.ClientState;
import za.co.weldedor.nerocompanion.client.ClientText;
import za.co.weldedor.nerocompanion.client.Screens;
import za.co.weldedor.nerocompanion.client.gui.Sheet;
import za.co.weldedor.nerocompanion.client.gui.UiFormat;
import za.co.weldedor.nerocompanion.config.NeroCompanionConfig;
import za.co.weldedor.nerocompanion.network.payload.Payloads;

/**
 * The on-screen status strip for the player's companions: type glyph, a small
 * energy bar, mode/alert/bond glyphs and an optional name. It hides under F1 and
 * shrinks to compact and then minimal entries as the screen gets smaller.
 */
public final class CompanionHud {
	/**
	 * FULL_W fits the name plate: names start at x+58 and are cut to NAME_W 100, so 58 + 100 =
	 * 158.
	 */
	private static final int FULL_W = 160;
	private static final int NAME_W = 100;
	private static final int COMPACT_W = 60;
	private static final int ENTRY_H = 12;
	/** The minimal entry: type glyph over an energy sliver. */
	private static final int MINIMAL_W = 12;
	private static final int MINIMAL_H = 14;
	private static final int GAP = 2;
	private static final int MARGIN = 4;

	private CompanionHud() {
	}

	public static void render(GuiGraphicsExtractor g) {
		Minecraft mc = Minecraft.getInstance();
		NeroCompanionConfig.Hud cfg = NeroCompanionConfig.hud();
		List<Payloads.HudEntry> entries = ClientState.hud();
		if (Screens.guiHidden() || !cfg.enabled() || ClientState.hudHidden() || entries.isEmpty())
			return;
		int gw = g.guiWidth();
		int gh = g.guiHeight();
		// Narrow screens get the minimal row; small ones, or the config, compact entries.
		boolean minimal = gw < 320;
		// Turning names off also forces compact, because the full width only exists to hold the
		// name.
		boolean compact = !minimal && (gw < 400
				|| gh < 240 || cfg.compact() || !cfg.showNames());
		// At most six entries; anything beyond the limit collapses into a count.
		int max = Math.min(NeroCompanionConfig.limits().maxCompanionsPerPlayer(), 6);
		int shown = Math.min(entries.size(), max);
		boolean more = entries.size() > max;
		int ew = minimal ? MINIMAL_W : compact ? COMPACT_W : FULL_W;
		int eh = minimal ? MINIMAL_H : ENTRY_H;

		// The minimal entries sit in one row; the others stack in a column.
		int rows = shown + (more ? 1 : 0);
		// Worked example: three minimal entries plus the overflow count give rows = 4, so totalW =
		// 4 * (12 + 2) - 2 = 54. A column of three full entries gives totalH = 3 * (12 + 2) - 2 =
		// 40.
		int totalW = minimal ? rows * (ew + GAP) - GAP : ew;
		int totalH = minimal ? eh : rows * (eh + GAP) - GAP;

		// Anchor, then offset; anchoring against the bottom grows upward.
		String anchor = cfg.anchor().toUpperCase(Locale.ROOT);
		int x = anchor.endsWith("LEFT") ? MARGIN
				: anchor.endsWith("RIGHT") ? gw - MARGIN - totalW : (gw - totalW) / 2;
		int y = anchor.startsWith("TOP") ? MARGIN
				: anchor.startsWith("BOTTOM") ? gh - MARGIN - totalH : (gh - totalH) / 2;
		// The clamp keeps the strip on screen after the offset. If the strip is wider than the
		// screen, min goes negative and max pins it to 0.
		x = Math.max(0, Math.min(gw - totalW, x + cfg.offsetX()));
		y = Math.max(0, Math.min(gh - totalH, y + cfg.offsetY()));

		boolean upward = anchor.startsWith("BOTTOM");
		long time = mc.level == null ? 0 : mc.level.getGameTime();
		int highlighted = ClientState.highlightedIndex();
		for (int i = 0; i < shown; i++) {
			var e = entries.get(i);
			// Minimal entries sit beside one another; the others stack.
			int ex = minimal ? x + i * (ew + GAP) : x;
			// When growing upward, entry 0 sits at the bottom. With totalH 40, entry 0 is at y+28,
			// entry 1 at y+14 and entry 2 at y.
			int ey = minimal ? y : upward ? y + totalH - eh - i * (eh + GAP) : y + i * (eh + GAP);
			if (minimal)
				minimal(g, e, ex, ey);
			else
				entry(g, mc.font, e, ex, ey, !compact, i == highlighted, time);
		}
		if (more) {
			// The overflow count takes the slot after the last shown entry, using the same formula
			// with i = shown.
			int ey = minimal ? y : upward ? y + totalH - eh - shown * (eh + GAP) : y + shown * (eh + GAP);
			int ex = minimal ? x + shown * (ew + GAP) : x;
			// For eight entries and a limit of six, the count passed is 2.
			g.text(mc.font, Component.translatable("gui.nerocompanion.hud.more", entries.size() - max), ex + 4,
					ey + 2, 0xFF8A93A6, true);
		}
	}

	/**
	 * The sheet column of the energy fill for a percentage, or -1 for the sleeping
	 * stripe.
	 */
	private static int fillU(int pct, boolean sleeping) {
		if (sleeping)
			return -1;
		// The 100% test comes first, so a full bar takes column 192 before the lower bands are
		// checked.
		return pct >= 100 ? 192 : pct <= 25 ? 128 : pct <= 50 ? 64 : 0;
	}

	private static void entry(GuiGraphicsExtractor g, Font font, Payloads.HudEntry e, int x, int y, boolean names,
			boolean highlighted, long time) {
		boolean loaded = e.has(1);
		boolean sleeping = e.has(2);
		if (highlighted) {
			g.fill(x, y, x + 3, y + ENTRY_H, 0xFF9FF5EE); // the highlighted entry, full strip height
		} else {
			g.fill(x, y, x + 2, y + ENTRY_H, 0xFF56CCC4); // the teal activity strip
		}
		// Type glyph.
		Sheet.tinted(g, x + 4, y + 2, 32 + 8 * ClientText.typeIndex(e.type()), 56, 8, 8,
				loaded ? 0xFFFFFFFF : 0x80FFFFFF);
		// Energy bar: background, then a fill driven by the percentage.
		Sheet.threeSlice(g, x + 14, y + 3, 24, loaded ? 0 : 128, 64, 64, 6, 2);
		if (loaded) {
			// The background is 24 wide at x+14. The fill starts one pixel in at x+15, which
			// leaves 22.
			int fill = UiFormat.fill(e.energyPct(), 22);
			int u = fillU(e.energyPct(), sleeping);
			// A sleeping companion draws the stripe at (64, 64). Otherwise the fill comes from row
			// 72 at the chosen column, for example column 0 at 60%.
			Sheet.blit(g, x + 15, y + 4, fill, 4,
					u < 0 ? 64 : u, u < 0 ? 64 : 72, fill, 4, 0xFFFFFFFF);
		}
		// Mode glyph; an alert blinks over it.
		boolean blink = e.has(4) && (time / 10) % 2 == 0;
		// time / 10 % 2 turns the alert on for ten game ticks and off for ten. With no level, time
		// is 0, so the alert stays shown.
		if (blink) {
			Sheet.blit(g, x + 40, y + 2, 224, 240, 8, 8);
		} else {
			Sheet.blit(g, x + 40, y + 2, 32 + 8 * e.mode().ordinal(), 48, 8, 8);
		}
		// A bond level of three or more shows one star glyph.
		if (e.bondLevel() >= 3)
			Sheet.blit(g, x + 50, y + 3, 24, 48, 5, 5);
		// The optional name, underlined by a faint plate.
		if (names) {
			String name = ClientText.displayName(e.name(), e.type()).getString();
			if (font.width(name) > NAME_W)
				name = font.plainSubstrByWidth(name, NAME_W - font.width("…")) + "…";
			int nx = x + 58;
			g.fill(nx, y + 11, nx + font.width(name), y + 12, Integer.MIN_VALUE);
			g.text(font, name, nx, y + 2, sleeping ? 0xFF8A93A6 : 0xFFE8ECF4, true);
		}
	}

	/** The minimal entry: just the type glyph and the energy sliver. */
	private static void minimal(GuiGraphicsExtractor g, Payloads.HudEntry e, int x, int y) {
		boolean loaded = e.has(1);
		Sheet.tinted(g, x + 2, y, 32 + 8 * ClientText.typeIndex(e.type()), 56, 8, 8,
				loaded ? 0xFFFFFFFF : 0x80FFFFFF);
		int pct = e.energyPct();
		// These thresholds match fillU: sleeping, then full, then 25% and below, then 50% and
		// below.
		int colour = e.has(2) ? 0xFF2F6C68
				: pct >= 100 ? 0xFF58E07A
				: pct <= 25 ? 0xFFFF5C5C : pct <= 50 ? 0xFFFFB347 : 0xFF56CCC4;
		// The sliver fills rows 10 to 12 of the 14-high entry, just under the 8-pixel glyph at y.
		g.fill(x, y + ENTRY_H - 2, x + UiFormat.fill(pct, MINIMAL_W), y + ENTRY_H,
				loaded ? colour : 0xFF262B33);
	}
}
