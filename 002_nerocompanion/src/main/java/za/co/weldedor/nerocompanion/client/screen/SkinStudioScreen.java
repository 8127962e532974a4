/*
 * Shows a grid of skin or hat cards for the companion, previews the inspected card on the live
 * companion entity, and asks the server to apply an unlocked card. Every frame and every input
 * rebuilds the card list from the current client snapshot, so the selection is kept as a card id
 * plus the selectFirst flag rather than as a list position. Apply sends an ApplySkin payload and
 * enters the waiting state. containerTick leaves that state and shows feedback once the companion
 * version changes. The hats flag decides which kind of look every method works on.
 */
package za.co.weldedor.nerocompanion.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import za.co.weldedor.nerocompanion.client.ClientState;
import za.co.weldedor.nerocompanion.client.ClientText;
import za.co.weldedor.nerocompanion.client.LookPreview;
import za.co.weldedor.nerocompanion.client.Screens;
import za.co.weldedor.nerocompanion.client.gui.Sheet;
import za.co.weldedor.nerocompanion.client.look.ClientLooks;
import za.co.weldedor.nerocompanion.look.Look;
import za.co.weldedor.nerocompanion.look.LookKind;
import za.co.weldedor.nerocompanion.look.UnlockRule;
import za.co.weldedor.nerocompanion.menu.CompanionMenu;
import za.co.weldedor.nerocompanion.network.payload.Payloads;
import za.co.weldedor.nerocompanion.platform.Services;

public class SkinStudioScreen extends CompanionScreenBase<CompanionMenu> {

    /**
     * One grid tile. An empty id stands for the built-in default skin or the no-hat choice, swatch
     * is an ARGB colour, and useItem holds the item id only when the look unlocks by item and its
     * argument parses.
     */
    private record Card(Optional<Identifier> id, Component name, boolean unlocked, boolean applied,
                        int swatch, Component sentence, Optional<Identifier> useItem) {}

    public static final int WIDTH = 276;

    public static final int HEIGHT = 210;

    /**
     * Three columns 50 px apart holding 48 px cards; with the two CARD_Y rows the grid shows six
     * cards, and scrollRow is the list row drawn in the top grid row.
     */
    private static final int[] CARD_X = {114, 164, 214};
    /**
     * Column of the up and down scroll arrows, to the right of the third card column.
     */
    private static final int ARROW_X = 265;
    private static final int[] TAB_X = {114, 164};

    private final Inventory inventory;

    /**
     * False means the skins tab; true means the hats tab.
     */
    private boolean hats;
    private Optional<Identifier> selectedId = Optional.empty();
    /**
     * While true, selectedIndex ignores selectedId and returns 0, which after sorting is the
     * applied card whenever one exists.
     */
    private boolean selectFirst = true;
    private int scrollRow;

    /**
     * The preview angle in degrees advances one step per tick unless paused; dragging the stage
     * sets it directly and pauses it.
     */
    private boolean paused;
    private float yaw;

    /**
     * Starts at -1, so the first tick counts as a version change unless the client version is also
     * -1.
     */
    private int seenVersion = -1;

    /**
     * Null until the client holds companion data; each caller checks for this before building
     * cards.
     */
    @Nullable private static Payloads.CompanionSnapshot snap() {
        return ClientState.companion();
    }

    private static final int[] CARD_Y = {48, 100};
    private static final int STAGE_H = 130;

    public SkinStudioScreen(CompanionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
        this.inventory = inventory;
        this.hats = false;
    }

    @Override
    public Component getTitle() {
        Payloads.CompanionSnapshot s = snap();
        return Component.translatable("gui.nerocompanion.studio.title",
                s == null ? Component.empty()
                        : ClientText.displayName(s.name(), s.chassis()));
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("gui.nerocompanion.studio.subtitle");
    }

    @Override
    protected void escape() {
        clickSound();
        // Reopens the main companion screen on the same menu, inventory and title.
        Screens.set(new CompanionScreen((CompanionMenu) menu, inventory, title));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (!paused) yaw = (yaw + 1.0F) % 360.0F;
        // A new companion version means a fresh snapshot has arrived, so the pending apply is
        // treated as answered and its feedback is shown.
        if (ClientState.companionVersion() != seenVersion) {
            seenVersion = ClientState.companionVersion();
            stopWaiting();
            Payloads.CompanionSnapshot s = snap();
            if (s != null) showFeedback(s.feedback());
        }
    }

    /**
     * Finds the stored id by linear search and falls back to 0 when it is missing. The fallback is
     * always a valid index because cards() always adds one standard card.
     */
    private int selectedIndex(List<Card> cards) {
        if (!selectFirst) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).id.equals(selectedId)) return i;
            }
        }
        return 0;
    }

    /**
     * Clamps the index into the list, for example 9 to 6 with seven cards, then scrolls so its row
     * is one of the two visible rows. Example: index 8 is row 2, so with scrollRow 0 the view
     * moves to scrollRow 1. The isEmpty check matters because the clamp still yields 0 on an empty
     * list.
     */
    private void select(List<Card> cards, int index) {
        int i = Math.max(0, Math.min(index, cards.size() - 1));
        selectedId = cards.isEmpty() ? Optional.empty() : cards.get(i).id;
        selectFirst = false;
        int row = i / 3;
        if (row < scrollRow) scrollRow = row;
        else if (row > scrollRow + 1) scrollRow = row - 1;
    }

    /**
     * Switching kind drops the old selection and scroll, since ids from the other tab would not
     * match any card.
     */
    private void showTab(boolean hats) {
        this.hats = hats;
        selectFirst = true;
        selectedId = Optional.empty();
        scrollRow = 0;
    }

    /**
     * Orders the cards as standard, then unlocked, then locked. Standard is the default or no-hat
     * card plus any applied look. Unlocked and locked cards are sorted alphabetically. Looks are
     * only listed when the snapshot has a chassis id.
     */
    private List<Card> cards(Payloads.CompanionSnapshot s) {
        List<Card> standard = new ArrayList<>();
        List<Card> unlocked = new ArrayList<>();
        List<Card> locked = new ArrayList<>();
        Identifier type = s.chassis().orElse(null);

        if (hats) {
            standard.add(new Card(Optional.empty(), Component.translatable("gui.nerocompanion.studio.no_hat"),
                    true, s.hat().isEmpty(), 0xFFFFB347, Component.translatable("gui.nerocompanion.unlock.done"), Optional.empty()));
        } else {
            // The default card counts as applied when no skin is set or the skin path ends in
            // "/default".
            standard.add(new Card(Optional.empty(), Component.translatable("gui.nerocompanion.studio.default"),
                    true, s.skin().isEmpty() || s.skin().get().getPath().endsWith("/default"),
                    0xFF56CCC4, Component.translatable("gui.nerocompanion.unlock.done"), Optional.empty()));
        }

        if (type != null) {
            LookKind kind = hats ? LookKind.HAT : LookKind.SKIN;
            List<String> open = hats ? s.unlockedHats() : s.unlockedSkins();
            Optional<Identifier> current = hats ? s.hat() : s.skin();
            for (Look look : ClientLooks.forType(kind, type)) {
                // Default looks are skipped because the built-in standard card already stands for
                // them.
                if (look.isDefault()) continue;
                // Unlock state is found by matching the id's string form against the snapshot's
                // list of unlocked id strings.
                boolean isUnlocked = open.contains(look.id().toString());
                boolean applied = current.isPresent() && current.get().equals(look.id());
                // A negative value means unset, so the colour falls back from the look swatch to
                // the eye colour and then to the tab's accent colour.
                int swatch = look.swatch() >= 0 ? look.swatch()
                        : look.eyeColor() >= 0 ? look.eyeColor() : (hats ? 0xFFFFB347 : 0xFF56CCC4);
                // Only item rules carry an item id; an argument that fails to parse gives no item.
                Optional<Identifier> item = look.unlock().kind() == UnlockRule.Kind.ITEM
                        ? Optional.ofNullable(Identifier.tryParse(look.unlock().arg())) : Optional.empty();
                // OR-ing in 0xFF000000 forces the swatch fully opaque whatever alpha it had.
                Card card = new Card(Optional.of(look.id()), Component.translatable(look.nameKey()),
                        isUnlocked, applied, 0xFF000000 | swatch,
                        isUnlocked ? Component.translatable("gui.nerocompanion.unlock.done") : sentence(look),
                        item);
                (applied ? standard : isUnlocked ? unlocked : locked).add(card);
            }
        }

        // Sorts by the name as resolved in the current language, so the order follows the player's
        // locale.
        Comparator<Card> byName = Comparator.comparing(c -> c.name().getString());
        unlocked.sort(byName);
        locked.sort(byName);
        List<Card> cards = new ArrayList<>();
        // Sorting on !applied puts false first, so applied cards come ahead of unapplied ones.
        standard.sort(Comparator.comparing(c -> !c.applied()));
        cards.addAll(standard);
        cards.addAll(unlocked);
        cards.addAll(locked);
        return cards;
    }

    /**
     * Uses the look's own unlock text when the language has that key; otherwise builds a generic
     * sentence from the rule kind and its argument or level.
     */
    private static Component sentence(Look look) {
        if (Language.getInstance().has(look.unlockKey())) {
            return Component.translatable(look.unlockKey());
        }
        var rule = look.unlock();
        return switch (rule.kind()) {
            case DEFAULT -> Component.translatable("gui.nerocompanion.unlock.done");
            case BOND -> Component.translatable("gui.nerocompanion.unlock.bond", rule.level());
            case ADVANCEMENT -> Component.translatable("gui.nerocompanion.unlock.advancement", rule.arg());
            case ITEM -> Component.translatable("gui.nerocompanion.unlock.item", itemName(rule.arg()));
            case SHOP -> Component.translatable("gui.nerocompanion.unlock.shop_absent");
            case SEASON -> Component.translatable("gui.nerocompanion.unlock.season",
                    Component.translatable("gui.nerocompanion.season." + rule.arg()));
            case HOOK -> Component.translatable("gui.nerocompanion.unlock.hook", rule.arg());
        };
    }

    /**
     * Turns an id such as "minecraft:diamond" into the key "item.minecraft.diamond"; text that
     * does not parse is shown as it is.
     */
    private static Component itemName(String id) {
        Identifier item = Identifier.tryParse(id);
        return item == null ? Component.literal(id)
                : Component.translatable("item." + item.getNamespace() + "." + item.getPath());
    }

    /**
     * Matches the companion to a HUD entry by companion id and looks up that entry's entity id in
     * the client level. It returns null when there is no level, no matching entry, or an entity
     * that is not living.
     */
    @Nullable
    private static LivingEntity previewEntity(Payloads.CompanionSnapshot s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        for (Payloads.HudEntry entry : ClientState.hud()) {
            if (entry.companionId().equals(s.companionId())) {
                Entity entity = mc.level.getEntity(entry.entityId());
                return entity instanceof LivingEntity living ? living : null;
            }
        }
        return null;
    }

    /**
     * Renders the companion wearing the inspected card in place of the current choice of that
     * kind, while keeping the current choice of the other kind; an empty string means none.
     * LookPreview.begin and end bracket the draw in try/finally, so the override is cleared even
     * if rendering throws.
     */
    private boolean drawPreview(GuiGraphicsExtractor g, Payloads.CompanionSnapshot s, Card selected,
                                  int x0, int y0, int w, int h) {
        LivingEntity entity = previewEntity(s);
        if (entity == null) return false;
        // we render the card being inspected, not what is currently on
        String skin = hats ? s.skin().map(Identifier::toString).orElse("")
                : selected.id().map(Identifier::toString).orElse("");
        String hat = hats ? selected.id().map(Identifier::toString).orElse("")
                : s.hat().map(Identifier::toString).orElse("");

        // Scale is 80 divided by the larger bounding-box side, clamped to 16..120. For example, a
        // height of 2.0 gives 40, and the 0.3 floor gives 267, which is clamped to 120.
        float size = Math.max(0.3F, Math.max(entity.getBbHeight(), entity.getBbWidth()));
        int scale = Math.max(16, Math.min(120, Math.round(80.0F / size)));
        float cx = x0 + w / 2.0F;
        float cy = y0 + h / 2.0F;

        // A fake mouse point swings up to 60 px either side of the centre as yaw turns, so the
        // mouse-following render makes the entity turn side to side.
        float mouseX = cx - (float) Math.sin(Math.toRadians(yaw)) * 60.0F;

        LookPreview.begin(entity.getId(), skin, hat);
        try {
            InventoryScreen.extractEntityInInventoryFollowsMouse(g,
                    x0, y0, x0 + w, y0 + h, scale, 0.0625F, mouseX, cy, entity);
        } finally {
            LookPreview.end();
        }
        return true;
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        int x = leftPos;
        int y = topPos;
        Payloads.CompanionSnapshot s = snap();
        if (s == null) {
            text(g, Component.translatable("gui.nerocompanion.waiting"), x + 8, y + 32, 0xFF8A93A6);
            return;
        }

        // Without a snapshot the method has already returned, so from here on every card lookup
        // has data.
        Sheet.nine(g, x + 8, y + 30, 100, STAGE_H, 144, 240, 3);

        var all = cards(s);
        Card chosen = all.get(selectedIndex(all));
        boolean rendered = drawPreview(g, s, chosen, x + 10, y + 32, 96, STAGE_H - 20);
        // When no entity can be found, a 64 px type glyph from the sheet sways up to 6 px sideways
        // in its place.
        if (!rendered) {
            int glyph = ClientText.typeIndex(s.chassis());
            int size = 64;
            int sway = (int) Math.round(Math.sin(Math.toRadians(yaw)) * 6.0);
            Sheet.blit(g, x + 8 + (100 - size) / 2 + sway,
                    y + 30 + (STAGE_H - size) / 2 - 8, size, size,
                    16 * glyph, 32, 16, 16, -1);
        }
        // The 12 px hot area around the 8 px pause icon matches the area click() tests, and the
        // stage tooltip is held back while the cursor is over it.
        boolean pauseHot = inside(mx, my, x + 8 + 84, y + 30 + STAGE_H - 14, 12, 12);
        Sheet.blit(g, x + 8 + 86, y + 30 + STAGE_H - 12,
                paused ? 216 : 208, 240, 8, 8);
        if (inside(mx, my, x + 8, y + 30, 100, STAGE_H) && !pauseHot) {
            tooltip(Component.translatable("gui.nerocompanion.studio.preview.tip"));
        }

        Component caption = s.name().isEmpty() ? ClientText.typeName(s.chassis())
                : Component.translatable("gui.nerocompanion.companion.typeline",
                        ClientText.displayName(s.name(), s.chassis()), ClientText.typeName(s.chassis()));
        text(g, fitWords(caption.getString(), 100), x + 8, y + 165, 0xFF8A93A6);

        tab(g, mx, my, x + TAB_X[0], y + 30, Component.translatable("gui.nerocompanion.studio.tab.skins"),
                !hats, "gui.nerocompanion.studio.tab.skins.tip");
        tab(g, mx, my, x + TAB_X[1], y + 30, Component.translatable("gui.nerocompanion.studio.tab.hats"),
                hats, "gui.nerocompanion.studio.tab.hats.tip");

        List<Card> cards = cards(s);
        int selected = selectedIndex(cards);
        // Draws at most six cards starting at scrollRow times 3; i % 3 picks the column and i / 3
        // the grid row.
        for (int i = 0; i < 6; i++) {
            int index = scrollRow * 3 + i;
            if (index >= cards.size()) break;
            Card card = cards.get(index);
            int cx = x + CARD_X[i % 3];
            int cy = y + CARD_Y[i / 3];
            boolean sel = index == selected;
            boolean hot = inside(mx, my, cx, cy, 48, 48);
            Sheet.nine(g, cx, cy, 48, 48, sel ? 128 : 0, 240, sel ? 3 : 4);
            if (hot) g.fill(cx, cy, cx + 48, cy + 1, 0xFF5F8FAD);
            // Locked cards keep their swatch colour but at half alpha, and their names use the dim
            // grey text colour.
            int alpha = card.unlocked() ? 0xFF000000 : 0x80000000;
            g.fill(cx + 2, cy + 2, cx + 46, cy + 8, (card.swatch() & 0xFFFFFF) | alpha);
            List<String> lines = wrap(card.name().getString(), 42, 42);
            for (int l = 0; l < lines.size(); l++) {
                g.text(font, lines.get(l), cx + 3, cy + 10 + 10 * l,
                        card.unlocked() ? 0xFFE8ECF4 : 0xFF8A93A6, false);
            }
            if (card.applied()) {
                Sheet.blit(g, cx + 37, cy + 37, 168, 240, 8, 8);
            } else if (!card.unlocked()) {
                Sheet.blit(g, cx + 37, cy + 37, 160, 240, 8, 8);
            }
            if (hot) tooltip(card.name(),
                    card.applied() ? Component.translatable("gui.nerocompanion.unlock.applied") : card.sentence());
        }

        // Both arrows are always drawn; click() clamps the scroll when nothing is left to scroll.
        Sheet.blit(g, x + ARROW_X, y + CARD_Y[0], 176, 240, 8, 8);
        Sheet.blit(g, x + ARROW_X, y + CARD_Y[1] + 40, 184, 240, 8, 8);

        Card current = cards.get(selected);
        text(g, fitWords(current.name().getString(), 150), x + 116, y + 151, 0xFFE8ECF4);
        Component sentence = current.applied()
                ? Component.translatable("gui.nerocompanion.unlock.applied") : current.sentence();
        List<String> detail = wrap(sentence.getString(), 150, 150);
        for (int l = 0; l < detail.size(); l++) {
            g.text(font, detail.get(l), x + 116, y + 160 + 9 * l, 0xFF8A93A6, false);
        }

        boolean backHot = inside(mx, my, x + 8, y + 178, 48, 16);
        button(g, x + 8, y + 178, 48, 16, Component.translatable("gui.nerocompanion.studio.back"),
                true, backHot, false, false);
        if (backHot) tooltip(Component.translatable("gui.nerocompanion.studio.back.tip"));

        // bit 8 of the snapshot flags marks the companion as away
        boolean away = (s.flags() & 8) != 0;
        // Apply is enabled only for an unlocked card that is not yet applied, with no request
        // pending and the companion not away.
        boolean applyOn = current.unlocked() && !current.applied() && !isWaiting() && !away;
        boolean applyHot = inside(mx, my, x + 204, y + 178, 64, 16);
        Component applyLabel = current.useItem().isPresent() && current.unlocked()
                ? Component.translatable("gui.nerocompanion.studio.apply_item",
                        itemName(current.useItem().get().toString()))
                : Component.translatable("gui.nerocompanion.studio.apply");
        button(g, x + 204, y + 178, 64, 16,
                Component.literal(fit(applyLabel.getString(), 60)),
                applyOn, applyHot && applyOn, true, false);
        // The tooltip reason is chosen by priority: enabled, already applied, away, locked needing
        // an item, locked with its unlock sentence. The last case left is a pending request, shown
        // as waiting.
        if (applyHot) {
            Component why = applyOn
                    ? Component.translatable("gui.nerocompanion.studio.apply.tip", ClientText.displayName(s.name(), s.chassis()))
                    : current.applied() ? Component.translatable("gui.nerocompanion.reason.already_applied")
                    : away ? Component.translatable("gui.nerocompanion.reason.away")
                    : (!current.unlocked() && current.useItem().isPresent())
                        ? Component.translatable("gui.nerocompanion.reason.need_item", itemName(current.useItem().get().toString()))
                        : (!current.unlocked() ? current.sentence()
                            : Component.translatable("gui.nerocompanion.waiting"));
            tooltip(why);
        }
    }

    /**
     * Draws a 48 by 14 tab button, highlighted when active, with its tooltip on hover.
     */
    private void tab(GuiGraphicsExtractor g, int mx, int my, int tx, int ty, Component label,
                     boolean active, String tip) {
        boolean hot = inside(mx, my, tx, ty, 48, 14);
        button(g, tx, ty, 48, 14, label, true, hot, false, active);
        if (hot) tooltip(Component.translatable(tip));
    }

    /**
     * Only left clicks with a snapshot are handled. Hit tests run in the order pause, tabs,
     * visible cards, arrows, back and apply, and the first hit consumes the click.
     */
    @Override
    protected boolean click(double mx, double my, int button) {
        Payloads.CompanionSnapshot s = snap();
        if (s == null || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        int x = leftPos;
        int y = topPos;

        if (inside(mx, my, x + 8 + 84, y + 30 + STAGE_H - 14, 12, 12)) {
            paused = !paused;
            clickSound();
            return true;
        }
        if (inside(mx, my, x + TAB_X[0], y + 30, 48, 14)
                || inside(mx, my, x + TAB_X[1], y + 30, 48, 14)) {
            // Passes true when the hats tab was hit; clicking the tab already shown still resets
            // selection and scroll.
            showTab(inside(mx, my, x + TAB_X[1], y + 30, 48, 14));
            clickSound();
            return true;
        }
        List<Card> cards = cards(s);
        for (int i = 0; i < 6; i++) {
            int index = scrollRow * 3 + i;
            if (index < cards.size() && inside(mx, my, x + CARD_X[i % 3], y + CARD_Y[i / 3], 48, 48)) {
                select(cards, index);
                clickSound();
                return true;
            }
        }
        if (inside(mx, my, x + ARROW_X, y + CARD_Y[0], 8, 8)) {
            scrollRow = Math.max(0, scrollRow - 1);
            return true;
        }
        if (inside(mx, my, x + ARROW_X, y + CARD_Y[1] + 40, 8, 8)) {
            // The largest scroll is (size - 1) / 3 - 1, which puts the last row in the bottom grid
            // row; for example, seven cards give 1. Arrow clicks play no sound.
            scrollRow = Math.min(Math.max(0, (cards.size() - 1) / 3 - 1), scrollRow + 1);
            return true;
        }
        if (inside(mx, my, x + 8, y + 178, 48, 16)) {
            escape();
            return true;
        }
        // The apply button counts as hit even when drawn disabled, so apply() repeats its own
        // checks.
        if (inside(mx, my, x + 204, y + 178, 64, 16)) {
            apply(s, cards);
            return true;
        }
        return false;
    }

    /**
     * Sends the tab kind and card id, with an empty id meaning the default skin or no hat, and
     * then waits until containerTick sees a new companion version.
     */
    private void apply(Payloads.CompanionSnapshot s, List<Card> cards) {
        Card card = cards.get(selectedIndex(cards));
        if (isWaiting() || !card.unlocked() || card.applied()) return;
        Services.NETWORK.sendToServer(new Payloads.ApplySkin(s.companionId(), hats, card.id()));
        clickSound();
        startWaiting();
    }

    /**
     * Each horizontal pixel of drag turns the stage by two degrees, and pausing keeps the angle
     * where the player left it.
     */
    @Override
    protected boolean drag(double mx, double my, int button, double dx, double dy) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && inside(mx, my, leftPos + 8, topPos + 30, 100, STAGE_H)) {
            yaw = (float) ((yaw + dx * 2.0) % 360.0);
            paused = true;
            return true;
        }
        return false;
    }

    /**
     * The row count is the card count divided by 3, rounded up. The most scroll allowed is two
     * rows fewer than that; for example, eight cards give three rows and a maximum of 1. A
     * positive wheel amount scrolls up.
     */
    @Override
    protected boolean scroll(double mx, double my, double amount) {
        Payloads.CompanionSnapshot s = snap();
        if (s == null) return false;
        int rows = (cards(s).size() + 2) / 3;
        scrollRow = Math.max(0, Math.min(Math.max(0, rows - 2), scrollRow - (int) Math.signum(amount)));
        return true;
    }

    /**
     * Left and right step one place in list order, moving across rows; up and down step three
     * places, which is one row. select() clamps each step, and Enter tries to apply the selected
     * card.
     */
    @Override
    protected boolean key(int key) {
        Payloads.CompanionSnapshot s = snap();
        if (s == null) return false;
        List<Card> cards = cards(s);
        int sel = selectedIndex(cards);
        // key codes are GLFW key codes: arrows, tab, enter and keypad enter
        switch (key) {
            case GLFW.GLFW_KEY_RIGHT -> select(cards, sel + 1);
            case GLFW.GLFW_KEY_LEFT -> select(cards, sel - 1);
            case GLFW.GLFW_KEY_DOWN -> select(cards, sel + 3);
            case GLFW.GLFW_KEY_UP -> select(cards, sel - 3);
            case GLFW.GLFW_KEY_TAB -> showTab(!hats);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> apply(s, cards);
            default -> { return false; }
        }
        return true;
    }
}
