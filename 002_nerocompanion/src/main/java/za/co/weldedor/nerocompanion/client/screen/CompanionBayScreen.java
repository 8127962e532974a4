/*
 * Draws one bay from the latest snapshot in client state (its four parking slots, energy buffer,
 * and the nearby and lost lists) and turns clicks, wheel scrolling and keys into park, unpark and
 * reclaim payloads for the server. Every request goes through send, which starts the waiting
 * state; while waiting, buttons draw disabled and clicks are ignored, and containerTick ends the
 * wait once the snapshot version changes. Gauge rates come from rate windows that sampleGauges
 * feeds once per drawn frame, and only when the menu is live; otherwise readings fall back to the
 * snapshot. Scroll offsets and keyboard focus belong to the screen and survive new snapshots.
 */
package za.co.weldedor.nerocompanion.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import za.co.weldedor.nerocompanion.client.ClientState;
import za.co.weldedor.nerocompanion.client.ClientText;
import za.co.weldedor.nerocompanion.client.GaugeMath;
import za.co.weldedor.nerocompanion.client.GaugeTooltips;
import za.co.weldedor.nerocompanion.client.gui.Sheet;
import za.co.weldedor.nerocompanion.client.gui.UiFormat;
import za.co.weldedor.nerocompanion.menu.BayMenu;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;

/**
 * The bay's own screen: four parking slots, the energy buffer, and the nearby and lost lists.
 * Row actions are sent to the server and the result arrives as a new bay snapshot.
 */
public class CompanionBayScreen extends CompanionScreenBase<BayMenu> {
    /**
     * Passed to the base constructor as the panel size; every offset below is relative to leftPos
     * and topPos inside it.
     */
    public static final int WIDTH = 248, HEIGHT = 196;

    /**
     * Each list row is 14 pixels tall, so VISIBLE is 50 / 14 = 3 rows by integer division.
     */
    private static final int ROW = 14;
    private static final int LIST_Y = 130;
    private static final int LIST_H = 50;
    private static final int VISIBLE = LIST_H / ROW;

    /**
     * Starts at -1, so the first tick that finds any other version treats it as new and shows that
     * snapshot's feedback.
     */
    private int seenVersion = -1;
    /**
     * Index of the first entry drawn in each list; the click and scroll handlers are the only
     * places that change them.
     */
    private int nearbyScroll, lostScroll;
    /**
     * -1 means no slot is focused; the first Tab press moves focus to slot 0.
     */
    private int focus = -1;

    // One rate window for the buffer and one per slot, fed once per frame.
    private final GaugeMath.RateWindow bufferWindow = new GaugeMath.RateWindow();
    /**
     * Four entries, one per drawn slot, each left null until slotWindow creates it.
     */
    private final GaugeMath.RateWindow[] slotWindows = new GaugeMath.RateWindow[4];

    public CompanionBayScreen(BayMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
    }

    /** The latest bay snapshot held in client state. */
    @Nullable
    private static Payloads.BaySnapshot snap() {
        return ClientState.bay();
    }

    @Override
    public Component getTitle() {
        return Component.translatable("gui.nerocompanion.bay.title");
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("gui.nerocompanion.bay.subtitle");
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A changed version means a new snapshot arrived, so the pending request is over and its
        // feedback is shown exactly once per version rather than every tick.
        if (ClientState.bayVersion() != seenVersion) {
            seenVersion = ClientState.bayVersion();
            stopWaiting();
            Payloads.BaySnapshot s = snap();
            if (s != null) {
                showFeedback(s.feedback());
            }
        }
    }

    /**
     * Counts every slot whose kind is not 0, so foreign slots (kind 2) count as occupied alongside
     * the player's own; the full-bay checks rely on this.
     */
    private int occupied(Payloads.BaySnapshot s) {
        int n = 0;
        for (Payloads.BaySlotView v : s.slots()) {
            if (v.kind() != 0) { // 0 = empty slot
                n++;
            }
        }
        return n;
    }

    /** The game time all rate windows are sampled against; 0 without a level. */
    private static long gameTick() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /** The slot's rate window, created on first need. */
    private GaugeMath.RateWindow slotWindow(int i) {
        // Slot windows are built with an argument of 30, while bufferWindow uses the no-argument
        // constructor.
        if (slotWindows[i] == null) {
            slotWindows[i] = new GaugeMath.RateWindow(30L);
        }
        return slotWindows[i];
    }

    /** Live menu data when the menu is live, the snapshot's values otherwise. */
    private long storedFe(Payloads.BaySnapshot s) {
        return menu.live() ? menu.storedFe() : s.bufferFe();
    }

    private long capacityFe(Payloads.BaySnapshot s) {
        return menu.live() ? menu.capacityFe() : s.bufferCapacityFe();
    }

    /** A parked companion's charge percent, live when possible, from the snapshot otherwise. */
    private int slotPercent(Payloads.BaySlotView v, int slotIndex) {
        // Only the player's own parked companions (kind 1) read the live menu; foreign and empty
        // slots always use the snapshot's energyPct.
        return menu.live() && v.kind() == 1 ? menu.slotPercent(slotIndex) : v.energyPct();
    }

    /** Feed the current readings into every window, before anything reads a rate. */
    private void sampleGauges(Payloads.BaySnapshot s) {
        // Without live data the windows are neither sampled nor reset, so they keep what they last
        // held.
        if (!menu.live()) {
            return; // no live readings to sample
        }
        long now = gameTick();
        bufferWindow.sample(now, menu.storedFe());
        for (int i = 0; i < slotWindows.length; i++) {
            // A slot without a parked companion has no bar to read, and resetting keeps a
            // companion's history out of the rate of whatever replaces it.
            Payloads.BaySlotView v = (i < s.slots().size()) ? s.slots().get(i) : Payloads.BaySlotView.empty();
            if (v.kind() == 1) {
                // Slot windows sample a charge percent, not FE, so their rate is in percent per
                // tick.
                slotWindow(i).sample(now, menu.slotPercent(i));
            } else {
                slotWindow(i).reset();
            }
        }
    }

    /**
     * At or over the live cap no companion may be unparked, e.g. liveCount 3 with liveCap 3
     * disables every Unpark button.
     */
    private boolean atCap(Payloads.BaySnapshot s) {
        return s.liveCount() >= s.liveCap();
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int x = leftPos, y = topPos;
        Payloads.BaySnapshot s = snap();
        if (s == null) {
            return;
        }
        sampleGauges(s); // before any meter can read a rate off this frame's value

        // The parked count includes foreign companions, since occupied counts every non-empty
        // slot.
        text(
                g,
                Component.translatable("gui.nerocompanion.bay.parked", occupied(s)),
                x + 8,
                y + 30,
                -7695450);

        // ---- Four parking slots in a row. Kind 1 = own companion, 2 = foreign, else empty. ----
        for (int i = 0; i < 4; i++) {
            Payloads.BaySlotView v = (i < s.slots().size()) ? s.slots().get(i) : Payloads.BaySlotView.empty();
            // Cards are 48 wide and placed 52 apart, leaving a 4-pixel gap; slot 3 starts at x +
            // 164 and ends at x + 212.
            int sx = x + 8 + i * 52;
            int sy = y + 40;
            boolean hot = inside(mx, my, sx, sy, 48, 32);
            if (v.kind() == 1) {
                Sheet.blit(g, sx, sy, 48, 176, 48, 32);
                // The type icon is picked by column, 16 pixels per type index, from the sheet row
                // at v = 32.
                Sheet.blit(g, sx + 3, sy + 3, ClientText.typeIndex(v.type()) * 16, 32, 16, 16);
                Component name = ClientText.displayName(v.name(), v.type());
                text(g, fit(name.getString(), 22), sx + 22, sy + 7, -1512204);
                int slotPct = slotPercent(v, i);
                // The fill width is the percent mapped onto a 40-pixel bar, while the source width
                // is capped at 64, the width of the bar strip on the sheet.
                int pw = UiFormat.fill(slotPct, 40);
                Sheet.blit(g, sx + 4, sy + 23, pw, 4, 0, 72, Math.min(pw, 64), 4, -1);
                // State 2 = full, 1 = charging, else parked.
                int led = v.state() == 2
                        ? -10952582
                        : v.state() == 1 ? -11088700 : -13669272;
                Sheet.tinted(g, sx + 41, sy + 3, 112, 48, 4, 4, led);
                String stateKey =
                        switch (v.state()) {
                            case 1 -> "charging";
                            case 2 -> "full";
                            default -> "parked";
                        };
                Component state =
                        Component.translatable("gui.nerocompanion.bay.state." + stateKey);
                // The charge bar has its own tooltip; the rest of the card gets the summary.
                if (inside(mx, my, sx + 3, sy + 21, 42, 8)) {
                    List<Component> lines = new ArrayList<>();
                    // No rate without live menu data.
                    GaugeTooltips.parkedCharge(
                            lines,
                            name,
                            slotPct,
                            menu.live() ? slotWindow(i).perTick() : 0.0,
                            slotPct >= 100
                                    ? Component.translatable("gui.nerocompanion.bay.state.full")
                                    : state);
                    tooltip(lines);
                } else if (hot) {
                    tooltip(Component.translatable("gui.nerocompanion.bay.slot.mine.tip", name, slotPct, state));
                }
            } else if (v.kind() == 2) {
                Sheet.blit(g, sx, sy, 144, 176, 48, 32);
                Sheet.tinted(
                        g, sx + 7, sy + 7, 32 + 8 * ClientText.typeIndex(v.type()),
                        56, 8, 8, -7695450);
                if (hot) {
                    tooltip(Component.translatable("gui.nerocompanion.bay.slot.foreign.tip"));
                }
            } else {
                Sheet.blit(g, sx, sy, 0, 176, 48, 32);
                if (hot) {
                    tooltip(Component.translatable("gui.nerocompanion.bay.slot.empty.tip"));
                }
            }
            // Drawn after the card so the focus frame sits on top of whichever card art was used.
            if (focus == i) {
                Sheet.blit(g, sx, sy, 192, 176, 48, 32);
            }

            boolean occupied = v.kind() == 1;
            // Unpark is enabled only for the player's own companion, while under the live cap and
            // with no request pending.
            boolean can = occupied && !atCap(s) && !isWaiting();
            boolean btnHot = inside(mx, my, sx, y + 74, 48, 12);
            button(
                    g,
                    sx,
                    y + 74,
                    48,
                    12,
                    occupied ? Component.translatable("gui.nerocompanion.bay.unpark") : Component.literal("—"),
                    can,
                    (btnHot || focus == i) && can,
                    can,
                    false);
            // The tooltip gives the first reason that applies: not the player's own slot (foreign
            // or empty), then waiting, then the live cap.
            if (btnHot) {
                if (can) {
                    tooltip(Component.translatable("gui.nerocompanion.bay.unpark.tip"));
                } else if (!occupied) {
                    tooltip(Component.translatable(
                            v.kind() == 2
                                    ? "gui.nerocompanion.reason.bay_foreign"
                                    : "gui.nerocompanion.reason.slot_empty"));
                } else {
                    tooltip(isWaiting()
                            ? Component.translatable("gui.nerocompanion.waiting")
                            : Component.translatable("gui.nerocompanion.reason.cap", s.liveCap()));
                }
            }
        }

        // ---- Energy buffer. ----
        text(
                g,
                Component.translatable("gui.nerocompanion.bay.power.section"),
                x + 8,
                y + 91,
                -7695450);
        // The buffer track is 204 wide; the fill starts one pixel in and is at most 202 wide.
        Sheet.threeSlice(g, x + 8, y + 100, 204, 0, 64, 64, 6, 2);
        long store = storedFe(s), cap = capacityFe(s);
        // A zero or negative capacity gives 0 percent instead of dividing by zero, and the result
        // is clamped to 100, e.g. 1500 of 4000 FE gives 150000 / 4000 = 37.
        int pct = cap <= 0 ? 0 : (int) Math.min(100, store * 100 / cap);
        int pw = UiFormat.fill(pct, 202);
        // The fill strip on the sheet is 64 wide, so a longer fill is tiled in 64-pixel pieces,
        // e.g. a width of 150 draws 64, 64 and 22.
        for (int drawn = 0; drawn < pw; drawn += 64) {
            Sheet.blit(
                    g, x + 9 + drawn, y + 101, Math.min(64, pw - drawn), 4,
                    0, 72, Math.min(64, pw - drawn), 4, -1);
        }
        // Counts every slot in state 1, whatever its kind.
        int charging = 0;
        for (Payloads.BaySlotView v : s.slots()) {
            if (v.state() == 1) {
                charging++;
            }
        }
        Component power = Component.translatable(
                "gui.nerocompanion.bay.power",
                UiFormat.fe(store),
                UiFormat.fe(cap),
                charging);
        // An empty buffer keeps the normal line and appends the empty notice through a wrapping
        // key.
        if (store <= 0) {
            power = Component.translatable(
                    "gui.nerocompanion.bay.power.with_empty",
                    power,
                    Component.translatable("gui.nerocompanion.bay.power.empty"));
        }
        text(g, fit(power.getString(), 232), x + 8, y + 108, -1512204);
        // The hover area covers both the bar and the text line beneath it.
        if (inside(mx, my, x + 8, y + 99, 204, 18)) {
            List<Component> lines = new ArrayList<>();
            GaugeTooltips.buffer(lines, store, cap, bufferWindow.perTick(), charging);
            lines.add(Component.translatable("gui.nerocompanion.bay.power.tip"));
            tooltip(lines);
        }

        // ---- Nearby and lost lists. ----
        text(
                g,
                fitWords(
                        Component.translatable("gui.nerocompanion.bay.nearby").getString(), 116),
                x + 8,
                y + LIST_Y - 10,
                -7695450);
        Sheet.nine(g, x + 8, y + LIST_Y, 112, LIST_H, 144, 240, 3);
        // Park is disabled in the nearby list when the snapshot has slots and all four are
        // occupied, counting foreign companions.
        list(g, mx, my, x + 8, s.nearby(), nearbyScroll, true, s.slots().size() > 0 && occupied(s) >= 4,
                Component.translatable("gui.nerocompanion.bay.nearby.none"));

        text(
                g,
                fitWords(Component.translatable("gui.nerocompanion.bay.lost").getString(), 112),
                x + 128,
                y + LIST_Y - 10,
                -7695450);
        Sheet.nine(g, x + 128, y + LIST_Y, 112, LIST_H, 144, 240, 3);
        // The lost list is never marked full; reclaim is held back only while waiting.
        list(g, mx, my, x + 128, s.lost(), lostScroll, false, false,
                Component.translatable("gui.nerocompanion.bay.lost.none"));

        // Scroll arrows.
        Sheet.blit(g, x + 112, y + LIST_Y, 176, 240, 8, 8);
        Sheet.blit(g, x + 112, y + LIST_Y + LIST_H - 8, 184, 240, 8, 8);
        Sheet.blit(g, x + 232, y + LIST_Y, 176, 240, 8, 8);
        Sheet.blit(g, x + 232, y + LIST_Y + LIST_H - 8, 184, 240, 8, 8);
    }

    private void list(
            GuiGraphicsExtractor g,
            int mx,
            int my,
            int lx,
            List<Payloads.BayListEntry> entries,
            int scroll,
            boolean nearby,
            boolean full,
            Component empty) {
        // Rows start 3 pixels inside the list frame.
        int ly = topPos + LIST_Y + 3;
        if (entries.isEmpty()) {
            // An empty list shows why instead of rows.
            List<String> why = wrap(empty.getString(), 98, 98, 98, 98);
            for (int i = 0; i < why.size(); i++) {
                g.text(font, why.get(i), lx + 4, ly + 2 + i * 10, -7695450, false);
            }
            return;
        }
        // Draws at most VISIBLE rows starting at the scroll offset, stopping early when entries
        // run out.
        for (int i = 0; i < VISIBLE && scroll + i < entries.size(); i++) {
            Payloads.BayListEntry e = entries.get(scroll + i);
            int ry = ly + i * ROW;
            Sheet.blit(
                    g, lx + 3, ry + 3, 32 + 8 * ClientText.typeIndex(e.type()),
                    56, 8, 8);
            Component name = ClientText.displayName(e.name(), e.type());
            int bw = nearby ? 32 : 44;
            // Buttons are right-aligned 10 pixels from the list's right edge: Park at lx + 70,
            // Reclaim at lx + 58; click uses the same positions.
            int bx = lx + 112 - 10 - bw;
            // Reclaim's wider button leaves less room, so the name gets a smaller width.
            text(g, fit(name.getString(), nearby ? 56 : 48), lx + 13, ry + 3, -1512204);
            boolean can = !isWaiting() && !(nearby && full);
            boolean bhot = inside(mx, my, bx, ry + 1, bw, 12);
            button(
                    g,
                    bx,
                    ry + 1,
                    bw,
                    12,
                    Component.translatable(nearby ? "gui.nerocompanion.bay.park" : "gui.nerocompanion.bay.reclaim"),
                    can,
                    bhot && can,
                    true,
                    false);
            if (bhot) {
                if (!can) {
                    tooltip(Component.translatable(
                            isWaiting() ? "gui.nerocompanion.waiting" : "gui.nerocompanion.reason.bay_full"));
                } else if (nearby || e.cost().isEmpty()) {
                    tooltip(Component.translatable(
                            nearby ? "gui.nerocompanion.bay.park.tip" : "gui.nerocompanion.bay.reclaim.tip"));
                } else {
                    // Reclaim with a cost: the effect first, then the cost line.
                    tooltip(
                            Component.translatable("gui.nerocompanion.bay.reclaim.tip"),
                            Component.translatable(
                                    "gui.nerocompanion.bay.reclaim.cost",
                                    e.cost()));
                }
            } else if (inside(mx, my, lx, ry, 112, ROW)) {
                // The rest of the row names the entry in full.
                if (nearby) {
                    tooltip(Component.translatable(
                            "gui.nerocompanion.bay.nearby.tip",
                            name, e.energyPct()));
                } else {
                    tooltip(Component.translatable(
                            "gui.nerocompanion.bay.lost.tip",
                            name, ago(e.minutesAgo())));
                }
            }
        }
    }

    /** Elapsed time in the largest whole unit: days, hours or minutes. */
    private static Component ago(long minutes) {
        // Integer division truncates, e.g. 1500 minutes is 1 day, 150 minutes is 2 hours and 59
        // minutes stays in minutes.
        if (minutes >= 24 * 60) {
            return Component.translatable("gui.nerocompanion.time.ago.day", minutes / (24 * 60));
        }
        if (minutes >= 60) {
            return Component.translatable("gui.nerocompanion.time.ago.hour", minutes / 60);
        }
        return Component.translatable("gui.nerocompanion.time.ago.min", minutes);
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        Payloads.BaySnapshot s = snap();
        // Returning false leaves the event unhandled when there is no snapshot, the button is not
        // left, or a request is pending.
        if (s == null || button != GLFW.GLFW_MOUSE_BUTTON_LEFT || isWaiting()) {
            return false;
        }
        int x = leftPos, y = topPos;
        // Only slots present in the snapshot are clickable, and never more than four.
        for (int i = 0; i < 4 && i < s.slots().size(); i++) {
            if (inside(mx, my, x + 8 + i * 52, y + 74, 48, 12)) {
                // unpark always returns true, so a denied click is still consumed.
                return unpark(s, i);
            }
        }
        int ly = y + LIST_Y + 3;
        for (int i = 0; i < VISIBLE; i++) {
            int ry = ly + i * ROW;
            // The hit box matches the Park button drawn by list, and the row must hold an entry at
            // that scroll position.
            if (inside(mx, my, x + 8 + 112 - 10 - 32, ry + 1, 32, 12) && nearbyScroll + i < s.nearby().size()) {
                // Park from the nearby list into this bay.
                if (occupied(s) >= 4) {
                    deny(Component.translatable("gui.nerocompanion.reason.bay_full"));
                    return true;
                }
                // The final true asks the server to park; unpark sends false for the same payload.
                send(new Payloads.ParkUnpark(s.bay(), s.nearby().get(nearbyScroll + i).companionId(), true));
                return true;
            }
            if (inside(mx, my, x + 128 + 112 - 10 - 44, ry + 1, 44, 12) && lostScroll + i < s.lost().size()) {
                // Reclaim has no client-side check beyond the waiting gate above.
                send(new Payloads.Reclaim(s.bay(), s.lost().get(lostScroll + i).companionId()));
                return true;
            }
        }
        // The scroll arrows.
        if (inside(mx, my, x + 112, y + LIST_Y, 8, 8)) {
            // Up arrows step back one entry and never go below 0.
            nearbyScroll = Math.max(0, nearbyScroll - 1);
            return true;
        }
        if (inside(mx, my, x + 112, y + LIST_Y + LIST_H - 8, 8, 8)) {
            // Down arrows stop at size - VISIBLE, e.g. 5 entries allow offsets 0 to 2; with fewer
            // than 3 entries the outer max keeps the offset at 0.
            nearbyScroll = Math.max(0, Math.min(s.nearby().size() - VISIBLE, nearbyScroll + 1));
            return true;
        }
        if (inside(mx, my, x + 232, y + LIST_Y, 8, 8)) {
            lostScroll = Math.max(0, lostScroll - 1);
            return true;
        }
        if (inside(mx, my, x + 232, y + LIST_Y + LIST_H - 8, 8, 8)) {
            lostScroll = Math.max(0, Math.min(s.lost().size() - VISIBLE, lostScroll + 1));
            return true;
        }
        return false;
    }

    /**
     * Checks run in the same order as the button tooltip: slot ownership first, then the live cap;
     * only if both pass is a request sent.
     */
    private boolean unpark(Payloads.BaySnapshot s, int i) {
        Payloads.BaySlotView v = s.slots().get(i);
        if (v.kind() != 1) {
            deny(Component.translatable(
                    v.kind() == 2 ? "gui.nerocompanion.reason.bay_foreign" : "gui.nerocompanion.reason.slot_empty"));
            return true;
        }
        if (atCap(s)) {
            deny(Component.translatable("gui.nerocompanion.reason.cap", s.liveCap()));
            return true;
        }
        send(new Payloads.ParkUnpark(s.bay(), v.companionId(), false));
        return true;
    }

    /**
     * Every request plays the click and starts waiting, which disables further actions until
     * containerTick sees a new snapshot version.
     */
    private void send(CustomPacketPayload payload) {
        Services.NETWORK.sendToServer(payload);
        clickSound();
        startWaiting();
    }

    @Override
    protected boolean scroll(double mx, double my, double amount) {
        Payloads.BaySnapshot s = snap();
        if (s == null) {
            return false;
        }
        // A positive wheel amount moves toward the top of the list, and any amount moves by
        // exactly one row.
        int d = -(int) Math.signum(amount);
        // The split at leftPos + 124 falls in the gap between the nearby list (ending at 120) and
        // the lost list (starting at 128).
        if (mx < leftPos + 124) {
            // The clamp matches the down arrows, with an inner max that keeps the upper bound at 0
            // for short lists.
            nearbyScroll = Math.max(0, Math.min(Math.max(0, s.nearby().size() - VISIBLE), nearbyScroll + d));
        } else {
            lostScroll = Math.max(0, Math.min(Math.max(0, s.lost().size() - VISIBLE), lostScroll + d));
        }
        return true;
    }

    @Override
    protected boolean key(int key) {
        Payloads.BaySnapshot s = snap();
        if (s == null) {
            return false;
        }
        // Tab cycles slot focus; Enter and Space unpark the focused slot.
        if (key == GLFW.GLFW_KEY_TAB) {
            // Focus cycles 0 to 3 and never returns to -1 once set.
            focus = (focus + 1) % 4;
            return true;
        }
        // Enter and Space act only when the focused slot exists in the snapshot; unpark then
        // applies its usual checks.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) && focus >= 0 && focus < s.slots().size()) {
            return unpark(s, focus);
        }
        return false;
    }
}
