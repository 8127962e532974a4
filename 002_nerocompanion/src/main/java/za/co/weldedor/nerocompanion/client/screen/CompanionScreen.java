package za.co.weldedor.nerocompanion.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import za.co.weldedor.nerocompanion.chip.ChipItem;
import za.co.weldedor.nerocompanion.chip.ChipKind;
import za.co.weldedor.nerocompanion.chip.ChipKinds;
import za.co.weldedor.nerocompanion.client.ClientState;
import za.co.weldedor.nerocompanion.client.ClientText;
import za.co.weldedor.nerocompanion.client.Screens;
import za.co.weldedor.nerocompanion.client.gui.Sheet;
import za.co.weldedor.nerocompanion.client.gui.UiFormat;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.ChipCategory;
import za.co.weldedor.nerocompanion.menu.CompanionMenu;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerocompanion.registry.ModItems;

/**
 * The Companion screen (248x150): a name field with a save toggle, the trait
 * and chassis line, the battery gauge, a bond ladder, the mode buttons on a
 * two-column grid, up to three chip slots, and the Skin Studio and Recall
 * buttons.
 *
 * <p>Controls grey out while the companion is away or while a request is in
 * flight; a fresh snapshot from the server ends the wait.
 */
public class CompanionScreen extends CompanionScreenBase<CompanionMenu> {

    public static final int WIDTH = 248;
    public static final int HEIGHT = 150;

    // Button geometry, panel-relative — shared by drawing and mouse hit-testing.
    private static final int[] MODE_X = {132, 186};
    private static final int[] MODE_Y = {40, 58, 76, 94};
    private static final int CHIP_Y = 112;

    private final Inventory inventory;

    @Nullable private EditBox nameBox;
    /** Last companion snapshot version handled, or -1 before the first. */
    private int seenVersion = -1;

    // ---- Keyboard focus ----
    // -1 unfocused; otherwise one of: F_NAME, F_SAVE, the eight mode stops, then
    // one stop per chip slot, then F_LOOKS, then F_RECALL.
    private static final int F_NAME = 0;
    private static final int F_SAVE = 1;
    private static final int F_MODE = 2;
    /**
     * F_CHIP = F_MODE + 8 and F_LOOKS = F_CHIP + 3. The ranges tested in activate and key depend
     * on these gaps.
     */
    private static final int F_CHIP = 10;
    private static final int F_LOOKS = 13;
    private static final int F_RECALL = 14;
    private static final int F_COUNT = 15;
    private int focus = -1;

    /** Tick counter driving the charging bar's blink. */
    private int ticks;

    public CompanionScreen(CompanionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
        this.inventory = inventory;
    }

    @Nullable
    private static Payloads.CompanionSnapshot snap() {
        return ClientState.companion();
    }

    @Override
    protected void init() {
        super.init();
        nameBox = new EditBox(font, leftPos + 8, topPos + 32, 104, 14,
                Component.translatable("gui.nerocompanion.companion.section.name"));
        nameBox.setMaxLength(24);
        nameBox.setHint(Component.translatable("gui.nerocompanion.companion.name.hint"));
        Payloads.CompanionSnapshot s = snap();
        nameBox.setValue(s == null ? "" : s.name());
        addRenderableWidget(nameBox);
        // Recorded at open so the snapshot already present doesn't count as fresh on the first
        // tick.
        seenVersion = ClientState.companionVersion();
    }

    @Nullable
    @Override
    protected EditBox typingBox() {
        return nameBox;
    }

    @Override
    public Component getTitle() {
        return title();
    }

    // ---------- header ----------

    /** Display name and chassis type, or just the type while the companion is unnamed. */
    private Component title() {
        Payloads.CompanionSnapshot s = snap();
        if (s == null) {
            return Component.translatable("gui.nerocompanion.companion.menu");
        }
        if (s.name().isEmpty()) {
            return ClientText.typeName(s.chassis());
        }
        return Component.translatable("gui.nerocompanion.companion.title",
                ClientText.displayName(s.name(), s.chassis()),
                ClientText.typeName(s.chassis()));
    }

    /** Purpose line under the title. */
    @Override
    protected Component subtitle() {
        return Component.translatable("gui.nerocompanion.companion.subtitle");
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        ticks++;
        int version = ClientState.companionVersion();
        // Any change of version counts, not only an increase.
        if (version != seenVersion) {
            seenVersion = version;
            Payloads.CompanionSnapshot s = snap();
            // Every fresh snapshot ends the in-flight wait and shows the
            // server's one-line feedback.
            stopWaiting();
            if (s != null) {
                showFeedback(s.feedback());
                // A focused box is left alone so a snapshot never overwrites what the player is
                // typing.
                if (nameBox != null && !nameBox.isFocused()) {
                    nameBox.setValue(s.name());
                }
            }
        }
    }

    // ---------- availability ----------

    /** Greyed out: status flag 8 set, or not spawned (flag 1 clear). */
    private boolean away(Payloads.CompanionSnapshot s) {
        return s.has(8) || !s.has(1);
    }

    /**
     * Why a mode button is unusable, or {@code null} when it is usable, so the
     * click refuses with a reason instead of sending a packet.
     */
    @Nullable
    private Component modeDenial(Payloads.CompanionSnapshot s, CompanionMode mode) {
        // A request is already in flight: say why no second one goes out.
        if (isWaiting()) {
            return Component.translatable("gui.nerocompanion.waiting");
        }
        if (away(s)) {
            return Component.translatable("gui.nerocompanion.reason.away");
        }
        Payloads.ModeState state = s.modeState(mode);
        // State 1 refuses by chassis type and state 2 by a missing chip. Any other state passes on
        // to the battery check.
        if (state.state() == 1) {
            return Component.translatable("gui.nerocompanion.reason.type",
                    ClientText.typeName(s.chassis()));
        }
        if (state.state() == 2) {
            // With no chip id in the state, the message falls back to the guard protocol chip's
            // item key.
            String path = state.chip().map(id -> id.getPath()).orElse("guard_protocol_chip");
            return Component.translatable("gui.nerocompanion.reason.chip",
                    Component.translatable("item.nerocompanion." + path));
        }
        // Low battery blocks only the active-drain modes; the others stay usable.
        if (s.has(2) && mode.isActiveDrain()) {
            return Component.translatable("gui.nerocompanion.reason.low_battery");
        }
        return null;
    }

    /** Left x of slot {@code k} of {@code slots}; the row is right-aligned so its last slot sits at 208. */
    private int slotX(int slots, int k) {
        // Slots sit 20 px apart and the row is right-aligned. With three slots, k = 0, 1, 2 give
        // 168, 188, 208. With one slot, k = 0 gives 208. Drawing and click hit-testing both use
        // this, so they always agree.
        return 208 - 20 * ((slots - 1) - k);
    }

    /** The energy caption: stored / capacity plus time to full, time left, low, or sleeping. */
    private Component energyLine(Payloads.CompanionSnapshot s) {
        Component tail;
        if (s.has(16) && s.chargingFePerTick() > 0) {
            long rate = s.chargingFePerTick() * 20L; // per tick → per second
            // Minutes to full come from the missing energy and the per-second rate. For example:
            // capacity 100000, stored 40000 and 50 FE/t give 1000 FE/s, and 60000 / 1000 / 60 = 1
            // minute. The positive-rate check above keeps the divisor non-zero.
            double minutes = (double) (s.capacityFe() - s.energyFe()) / rate / 60.0;
            tail = Component.translatable("gui.nerocompanion.energy.charging", ClientText.duration(minutes));
        } else if (s.has(4) || s.mode() == CompanionMode.SLEEP) {
            tail = Component.translatable("gui.nerocompanion.energy.sleep");
        } else if (s.has(2)) {
            tail = Component.translatable("gui.nerocompanion.energy.low");
        } else {
            // Projected from the drain rates in the snapshot.
            long rate = s.mode().isActiveDrain() ? s.drainActiveFePerSec() : s.drainIdleFePerSec();
            // A zero or negative drain shows zero minutes instead of dividing by zero. For
            // example, 36000 FE at 10 FE/s gives 60 minutes.
            double minutes = rate <= 0 ? 0 : (double) s.energyFe() / rate / 60.0;
            tail = Component.translatable("gui.nerocompanion.energy.left",
                    ClientText.duration(minutes), ClientText.modeName(s.mode()));
        }
        return Component.translatable("gui.nerocompanion.companion.energy.line",
                UiFormat.fe(s.energyFe()), UiFormat.fe(s.capacityFe()), tail);
    }

    private static int categoryIndex(ChipCategory category) {
        return category.ordinal();
    }

    /** The only category set in {@code mask}, or {@code null} when none or several are. */
    @Nullable
    private static ChipCategory singleCategory(int mask) {
        ChipCategory only = null;
        for (ChipCategory category : ChipCategory.values()) {
            // Shift binds tighter than &, so this tests the bit at the category's ordinal. Mask
            // 0b0100 locks the category with ordinal 2; 0b0110 yields null.
            if ((mask & 1 << category.ordinal()) != 0) {
                if (only != null) {
                    return null;
                }
                only = category;
            }
        }
        return only;
    }

    // ---------- body ----------

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        int x = leftPos;
        int y = topPos;
        Payloads.CompanionSnapshot s = snap();
        if (s == null) {
            // Without a snapshot only the waiting text shows; click and key return false as well.
            text(g, Component.translatable("gui.nerocompanion.waiting"), x + 8, y + 32, 0xFF8A93A6);
            return;
        }

        boolean away = away(s);

        // ---- job column: name + save ----
        text(g, Component.translatable("gui.nerocompanion.companion.section.job"), x + 132, y + 30, 0xFF8A93A6);
        // The comparison is after stripping, so a name differing only in outer spaces counts as
        // unchanged. The rename in activate sends the box text as typed.
        boolean unchanged = nameBox == null || nameBox.getValue().strip().equals(s.name());
        // Save is enabled only for a changed name while no request is in flight.
        boolean saveOn = !unchanged && !isWaiting();
        boolean hotSave = inside(mx, my, x + 114, y + 32, 14, 14) || focus == F_SAVE;
        button(g, x + 114, y + 32, 14, 14, Component.empty(), saveOn, hotSave, false, false);
        // The 16x16 save icon is drawn at 12x12 and at half alpha while Save is disabled.
        Sheet.blit(g, x + 115, y + 33, 12, 12, 240, 32, 16, 16, saveOn ? 0xFFFFFFFF : 0x80FFFFFF);
        if (inside(mx, my, x + 114, y + 32, 14, 14)) {
            tooltip(saveOn
                    ? Component.translatable("gui.nerocompanion.companion.name.save.tip")
                    : Component.translatable(isWaiting()
                            ? "gui.nerocompanion.waiting" : "gui.nerocompanion.reason.same_name"));
        }
        // Rename affordance tip over the whole field.
        if (nameBox != null && nameBox.isMouseOver(mx, my)) {
            tooltip(Component.translatable("gui.nerocompanion.companion.name.tip"));
        }

        // ---- trait/chassis line + battery ----
        Component typeLine = Component.translatable("gui.nerocompanion.companion.typeline",
                ClientText.traitName(s.trait()), ClientText.typeName(s.chassis()));
        text(g, fitWords(typeLine.getString(), 118), x + 8, y + 49, 0xFF8A93A6);
        if (inside(mx, my, x + 8, y + 48, Math.min(118, font.width(typeLine)), 10)) {
            tooltip(Component.translatable("gui.nerocompanion.companion.trait.tip." + ClientText.traitId(s.trait())));
        }
        text(g, Component.translatable("gui.nerocompanion.companion.section.energy"), x + 8, y + 59, 0xFF8A93A6);
        // The percentage is clamped to 100 and is 0 when capacity is zero or negative. For
        // example, 30000 of 40000 gives 75.
        int pct = s.capacityFe() <= 0 ? 0 : (int) Math.min(100, s.energyFe() * 100 / s.capacityFe());
        // Flag bits as read here: 4 asleep, 2 low, 16 charging. An away companion gets a muted
        // gauge.
        bar(g, x + 8, y + 68, 112, pct, away, s.has(4),
                s.has(2), s.has(16));
        Component line = energyLine(s);
        text(g, fit(line.getString(), 118), x + 8, y + 76, 0xFFE8ECF4);
        // Hovering the gauge and its caption shows the battery details.
        if (inside(mx, my, x + 8, y + 67, 112, 18)) {
            List<Component> lines = new ArrayList<>();
            boolean sleeps = s.has(4)
                    || s.mode() == za.co.weldedor.nerocompanion.entity.CompanionMode.SLEEP;
            // This is the same rate choice as energyLine, so the tooltip and the caption project
            // from the same drain.
            long idleRate = s.mode().isActiveDrain()
                    ? s.drainActiveFePerSec() : s.drainIdleFePerSec();
            za.co.weldedor.nerocompanion.client.GaugeTooltips.battery(lines,
                    s.has(1), s.energyFe(), s.capacityFe(),
                    s.has(16) ? s.chargingFePerTick() : 0L,
                    idleRate, sleeps,
                    ClientText.modeName(s.mode()));
            lines.add(Component.translatable("gui.nerocompanion.companion.energy.tip"));
            tooltip(lines);
        }

        // ---- bond ladder ----
        text(g, Component.translatable("gui.nerocompanion.companion.section.bond"), x + 8, y + 87, 0xFF8A93A6);
        for (int i = 0; i < 4; i++) {
            boolean lit = i < s.bondLevel();
            Sheet.blit(g, x + 40 + 10 * i, y + 87, lit ? 8 : 0, 48, 8, 8);
        }
        if (inside(mx, my, x + 40, y + 87, 38, 8)) {
            // The ladder has four pips, so level 4 or more shows the max text instead of a
            // next-level key.
            Component next = s.bondLevel() >= 4
                    ? Component.translatable("gui.nerocompanion.bond.max")
                    : Component.translatable("gui.nerocompanion.bond.next." + (s.bondLevel() + 1));
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.nerocompanion.companion.bond.tip", s.bondLevel(), next));
            // Bond points toward the next level.
            za.co.weldedor.nerocompanion.client.GaugeTooltips.bondPoints(lines,
                    s.bondLevel(), s.bondPointsToNext());
            tooltip(lines);
        }

        // ---- mode buttons + current indicator ----
        CompanionMode[] modes = CompanionMode.values();
        for (int i = 0; i < modes.length; i++) {
            CompanionMode mode = modes[i];
            // Modes sit two columns by four rows: mode i is at column i % 2, row i / 2. MODE_Y has
            // four rows, so more than eight modes would index past it.
            int bx = x + MODE_X[i % 2];
            int by = y + MODE_Y[i / 2];
            Component denial = modeDenial(s, mode);
            boolean current = mode == s.mode();
            boolean hot = inside(mx, my, bx, by, 52, 16) || focus == F_MODE + i;
            button(g, bx, by, 52, 16, Component.empty(),
                    denial == null, hot && denial == null, false, current);
            // mode icon + label, dimmed while the mode is denied
            Sheet.tinted(g, bx + 3, by + 4, 32 + 8 * i, 48, 8, 8,
                    denial == null ? 0xFFFFFFFF : 0x808A93A6);
            text(g, fit(ClientText.modeName(mode).getString(), 36),
                    bx + 14, by + 4, denial == null ? 0xFFE8ECF4 : 0xFF8A94A2);
            if (inside(mx, my, bx, by, 52, 16)) {
                tooltip(denial != null
                        ? List.of(ClientText.modeName(mode), denial)
                        : List.of(ClientText.modeName(mode),
                                Component.translatable("mode.nerocompanion." + mode.id() + ".tip")));
            }
        }

        // ---- chips ----
        text(g, Component.translatable("gui.nerocompanion.companion.section.chips"), x + 132, y + 116, 0xFF8A93A6);
        // Clamped to 0..3, because the layout and the stops F_CHIP..F_CHIP+2 hold at most three
        // slots.
        int slots = Math.max(0, Math.min(3, s.chipSlots()));
        ChipCategory locked = singleCategory(s.chipCategoryMask());
        for (int k = 0; k < slots; k++) {
            int sx = x + slotX(slots, k);
            int sy = y + CHIP_Y;
            boolean hot = inside(mx, my, sx, sy, 18, 18) || focus == F_CHIP + k;
            if (k < s.chips().size()) {
                Payloads.ChipView chip = s.chips().get(k);
                Optional<ChipKind> kind = ChipKinds.byId(chip.chip());
                // A kind that doesn't resolve falls back to the frame for category index 0.
                int cat = kind.map(value -> categoryIndex(value.category())).orElse(0);
                Sheet.blit(g, sx, sy, 18 + 18 * cat, 80, 18, 18);
                // the chip's item, resolved from its kind and tier
                Item item = kind.map(c -> ModItems.chip(c, chip.tier())).orElse(null);
                if (item != null) {
                    g.item(new ItemStack(item), sx + 1, sy + 1);
                }
                if (inside(mx, my, sx, sy, 18, 18)) {
                    List<Component> lines = new ArrayList<>();
                    if (item != null) {
                        lines.add(new ItemStack(item).getHoverName());
                        // kind is present here, since item is only non-null when the kind
                        // resolved.
                        ChipItem.describe(kind.get(), chip.tier(), lines::add);
                    }
                    lines.add(Component.translatable("gui.nerocompanion.chip.remove.tip"));
                    tooltip(lines);
                }
            } else {
                if (locked != null) {
                    // an empty slot shows the one category it accepts
                    Sheet.blit(g, sx, sy, 18 + 18 * categoryIndex(locked), 80, 18, 18);
                } else {
                    Sheet.blit(g, sx, sy, 0, 80, 18, 18);
                }
                if (inside(mx, my, sx, sy, 18, 18)) {
                    if (locked != null) {
                        Component cat = Component.translatable("chip.nerocompanion.category." + locked.id());
                        tooltip(Component.translatable("gui.nerocompanion.chip.empty_cat.tip", cat, cat));
                    } else {
                        tooltip(Component.translatable("gui.nerocompanion.chip.empty.tip"));
                    }
                }
            }
            if (hot) {
                Sheet.blit(g, sx, sy, 90, 80, 18, 18);
            }
        }
        if (slots > 0) {
            text(g, Component.translatable("gui.nerocompanion.chip.legend",
                    s.chips().size(), slots), x + 132, y + 130, 0xFF8A93A6);
        }

        // ---- Skin Studio ----
        boolean looksOn = !away && !isWaiting();
        // Recall needs only the spawned flag, so it stays usable while flag 8 marks the companion
        // away. The Skin Studio needs the companion not away.
        boolean recallOn = s.has(1) && !isWaiting();
        iconButton(g, mx, my, x + 8, y + 98, 76, 16, 176,
                Component.translatable("gui.nerocompanion.companion.studio"),
                looksOn, false, focus == F_LOOKS,
                looksOn ? "gui.nerocompanion.companion.studio.tip" : "gui.nerocompanion.reason.away");

        // ---- Recall ----
        iconButton(g, mx, my, x + 88, y + 98, 40, 16, 128,
                Component.translatable("gui.nerocompanion.companion.recall"),
                recallOn, true, focus == F_RECALL,
                recallOn ? "gui.nerocompanion.companion.recall.tip" : "gui.nerocompanion.reason.away");
    }

    /**
     * A button led by a 16x16 sheet icon drawn at 8x8 and a fitted label. The
     * icon and label dim with the button when it is disabled.
     */
    private void iconButton(GuiGraphicsExtractor g, int mx, int my, int bx, int by, int w, int h, int iconU, Component label,
                            boolean enabled, boolean primary, boolean focused, String tipKey) {
        boolean hot = inside(mx, my, bx, by, w, h);
        button(g, bx, by, w, h, Component.empty(), enabled, (hot || focused) && enabled, primary, false);
        Sheet.blit(g, bx + 2, by + 4, 8, 8, iconU, 32, 16, 16, enabled ? 0xFFFFFFFF : 0x80FFFFFF);
        // The label width leaves 13 px for the icon and padding, and the label starts at bx + 11.
        String fitted = fit(label.getString(), w - 13);
        text(g, fitted, bx + 11, by + 4, enabled ? 0xFFE8ECF4 : 0xFF8A94A2);
        if (hot) {
            tooltip(Component.translatable(tipKey));
        }
    }

    /** Battery gauge: three-slice rail, a fill coloured by state, and a blinking edge while charging. */
    void bar(GuiGraphicsExtractor g, int bx, int by, int w, int pct,
             boolean muted, boolean asleep, boolean low, boolean charging) {
        Sheet.threeSlice(g, bx, by, w, muted ? 128 : 0, 64, 64, 6, 2);
        // A muted gauge is only the greyed rail, with no fill and no blink.
        if (muted) {
            return;
        }
        int fill = UiFormat.fill(pct, w - 2);
        int v = 72;
        int u;
        // Order matters. Sleep overrides everything, a full bar wins over the low flag, and low or
        // at most 25% wins over the at-most-50% colour. Only sleep reads the v = 64 row.
        if (asleep) {
            u = 64;
            v = 64;
        } else if (pct >= 100) {
            u = 192;
        } else if (low || pct <= 25) {
            u = 128;
        } else if (pct <= 50) {
            u = 64;
        } else {
            u = 0;
        }
        // The sheet strip supplies at most 64 px of source, stretched across the whole fill width.
        Sheet.blit(g, bx + 1, by + 1, fill, 4, u, v, Math.min(fill, 64), 4, 0xFFFFFFFF);
        // The edge is on for ten ticks and off for ten, drawn over the last filled column. An
        // empty bar never blinks.
        if (charging && fill > 0 && (ticks / 10) % 2 == 0) {
            g.fill(bx + fill, by + 1, bx + fill + 1, by + 5, 0xFF9FF5EE);
        }
    }

    // ---------- interaction ----------

    private void send(CustomPacketPayload payload) {
        Services.NETWORK.sendToServer(payload);
        clickSound();
        // Waiting starts once the packet is sent. The next snapshot version ends it in
        // containerTick.
        startWaiting();
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        Payloads.CompanionSnapshot s = snap();
        if (s == null || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        int x = leftPos;
        int y = topPos;
        if (inside(mx, my, x + 114, y + 32, 14, 14)) return activate(F_SAVE, s);
        // Eight is fixed here and in the F_MODE..F_CHIP range, and must match the mode grid drawn
        // in drawBody.
        for (int i = 0; i < 8; i++) {
            if (inside(mx, my, x + MODE_X[i % 2], y + MODE_Y[i / 2], 52, 16)) return activate(F_MODE + i, s);
        }
        int slots = Math.max(0, Math.min(3, s.chipSlots()));
        for (int k = 0; k < slots; k++) {
            if (inside(mx, my, x + slotX(slots, k), y + CHIP_Y, 18, 18)) return activate(F_CHIP + k, s);
        }
        if (inside(mx, my, x + 8, y + 98, 76, 16)) return activate(F_LOOKS, s);
        if (inside(mx, my, x + 88, y + 98, 40, 16)) return activate(F_RECALL, s);
        return false;
    }

    /**
     * Activate the focus stop {@code index} — the one behaviour mouse and
     * keyboard share, so a refusal from the keyboard shows the same message
     * the mouse click would.
     */
    private boolean activate(int index, Payloads.CompanionSnapshot s) {
        // While a request is in flight every stop, rename included, is
        // swallowed so no second packet fires against the same snapshot.
        if (isWaiting()) {
            // Returning true consumes the click or key even though nothing is sent.
            return true;
        }
        boolean away = away(s);
        if (index == F_SAVE) {
            if (nameBox != null && !nameBox.getValue().strip().equals(s.name())) {
                send(new Payloads.Rename(s.companionId(), nameBox.getValue()));
            }
            return true;
        }
        if (index >= F_MODE && index < F_CHIP) {
            CompanionMode mode = CompanionMode.values()[index - F_MODE];
            Component denial = modeDenial(s, mode);
            if (denial != null) {
                deny(denial);
            } else if (mode != s.mode()) {
                send(new Payloads.SetMode(s.companionId(), mode, false));
            }
            return true;
        }
        if (index >= F_CHIP && index < F_LOOKS) {
            int k = index - F_CHIP;
            if (away) {
                deny(Component.translatable("gui.nerocompanion.reason.away"));
            } else if (k < s.chips().size()) {
                send(new Payloads.ChipEdit(s.companionId(), k, false));
            } else if (inventory.player.getMainHandItem().getItem() instanceof ChipItem) {
                send(new Payloads.ChipEdit(s.companionId(), k, true));
            } else {
                // No chip in hand: a hint rather than a refusal.
                hint(Component.translatable("gui.nerocompanion.reason.empty_hand"));
            }
            return true;
        }
        if (index == F_LOOKS) {
            if (away) {
                deny(Component.translatable("gui.nerocompanion.reason.away"));
            } else {
                clickSound();
                Screens.set(new SkinStudioScreen((CompanionMenu) menu, inventory, title));
            }
            return true;
        }
        if (index == F_RECALL) {
            if (!s.has(1)) {
                deny(Component.translatable("gui.nerocompanion.reason.away"));
            } else {
                send(new Payloads.Recall(s.companionId()));
            }
            return true;
        }
        if (index == F_NAME && nameBox != null) {
            setFocused(nameBox);
            return true;
        }
        return false;
    }

    /**
     * Tab cycles the 15 stops, Enter/Space activates the focused one, and the
     * arrows move around the mode grid. While the name box is focused only
     * Enter (which saves) and Tab act; other keys go to the box.
     */
    @Override
    protected boolean key(int key) {
        Payloads.CompanionSnapshot s = snap();
        if (s == null) {
            return false;
        }
        boolean typing = nameBox != null && nameBox.isFocused();

        // Enter and keypad Enter save while typing; outside the box only the main Enter and Space
        // activate.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && typing) {
            return activate(F_SAVE, s);
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            // Focus wraps from 14 back to 0, and from -1 the first Tab lands on the name box. Tab
            // passes every chip stop even when fewer slots exist.
            focus = (focus + 1) % F_COUNT;
            if (nameBox != null) {
                // Box focus and screen focus move together, so typed keys reach the box only while
                // its stop is focused.
                nameBox.setFocused(focus == F_NAME);
                setFocused(focus == F_NAME ? nameBox : null);
            }
            return true;
        }
        if (typing) {
            return false; // let the name box eat the keys
        }
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) && focus >= 0) {
            return activate(focus, s);
        }
        if (focus >= F_MODE && focus < F_CHIP) {
            int i = focus - F_MODE;
            int col = i % 2;
            int row = i / 2;
            if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
                // With two columns, Left and Right both just swap column.
                col = 1 - col;
            } else if (key == GLFW.GLFW_KEY_DOWN) {
                // floorMod wraps the rows, so Up from row 0 goes to row 3.
                row = Math.floorMod(row + 1, 4);
            } else if (key == GLFW.GLFW_KEY_UP) {
                row = Math.floorMod(row - 1, 4);
            } else {
                return false;
            }
            // For example, focus 5 is mode 3 (column 1, row 1); Down gives row 2 and focus 2 + 4 +
            // 1 = 7.
            focus = F_MODE + row * 2 + col;
            return true;
        }
        return false; // arrows on the name/chip/looks/recall stops: inert
    }
}
