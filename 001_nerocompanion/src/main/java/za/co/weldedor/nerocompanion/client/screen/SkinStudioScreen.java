/*
 * Lets the player pick a skin or hat for the companion, with a turning preview of the live entity
 * and a paged grid of cards. Every frame and every input handler rebuilds the card list from the
 * cached snapshot in ClientState and the client's look registry, so selection is kept as a look id
 * rather than a position. Pressing apply sends an ApplySkin request and enters the waiting state.
 * containerTick leaves that state when the companion version changes, then shows the snapshot's
 * feedback. Drawing and click handling each repeat the same layout offsets, so the two must change
 * together.
 */
package za.co.weldedor.nerocompanion.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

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

/**
 * The Skin Studio: a live preview stage on the left, a grid of skin or hat cards on the right, and an
 * apply button that waits for the server to answer. Worn looks first, then unlocked, then locked.
 */
public class SkinStudioScreen extends CompanionScreenBase<CompanionMenu> {
    /**
     * One grid entry. An empty id is the default-skin or no-hat card, and sending it clears the
     * choice. swatch is an ARGB colour, sentence is the unlock text, and useItem is set only for
     * looks unlocked by an item.
     */
    private record Card(Optional<ResourceLocation> id, Component name, boolean unlocked, boolean applied,
            int swatch, Component sentence, Optional<ResourceLocation> useItem) {}

    /**
     * Kept so that escape can reopen the companion screen with the same inventory.
     */
    private final Inventory inventory;

    /**
     * Which tab is showing: false means skins, true means hats. It decides the card source and
     * which slot the preview overrides.
     */
    private boolean hats = false;
    /** Cards are remembered by look id, not slot, because the list reorders: worn first, then
     *  unlocked, then locked. */
    private Optional<ResourceLocation> selectedId = Optional.empty();
    /** Select the first card until the player picks one. */
    private boolean selectFirst = true;
    /**
     * First visible grid row. Two rows of three are shown, so the visible indices run from
     * scrollRow*3 to scrollRow*3+5.
     */
    private int scrollRow = 0;
    /**
     * Stops the automatic turn. Dragging the stage sets it and the pause button toggles it.
     */
    private boolean paused = false;
    /**
     * Turntable angle in degrees. It drives both the fake mouse swing of the entity preview and
     * the sway of the fallback sprite.
     */
    private float yaw = 0f;
    /**
     * Last companion version handled by containerTick. Starting at -1 makes the first tick handle
     * the current version unless that version is itself -1.
     */
    private int seenVersion = -1;

    public SkinStudioScreen(CompanionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
        this.inventory = inventory;
    }

    @Nullable
    private static Payloads.CompanionSnapshot snap() {
        // May be null until the server has sent a snapshot, so every caller checks for that before
        // using it.
        return ClientState.companion();
    }

    @Override
    public Component getTitle() {
        var snapshot = snap();
        // Falls back to an empty name argument while no snapshot has arrived.
        return Component.translatable("gui.nerocompanion.studio.title",
                snapshot == null ? Component.empty() : ClientText.displayName(snapshot.name(), snapshot.chassis()));
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("gui.nerocompanion.studio.subtitle");
    }

    @Override
    protected void escape() {
        clickSound();
        // Reuses this screen's menu and inventory so the companion screen opens on the same
        // container.
        Screens.set(new CompanionScreen((CompanionMenu) menu, inventory, title));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Advances one degree per tick and wraps at 360, so a full automatic turn takes 360 ticks.
        if (!paused) yaw = (yaw + 1f) % 360f;
        // Any new snapshot ends the wait, including the reply to ApplySkin, so the apply button
        // re-enables once the server has answered.
        if (ClientState.companionVersion() != seenVersion) {
            seenVersion = ClientState.companionVersion();
            stopWaiting();
            var snapshot = snap();
            if (snapshot != null) showFeedback(snapshot.feedback());
        }
    }

    // --- cards -------------------------------------------------------------------------------

    /** Worn looks stand first, then the unlocked ones, then the locked ones; the last two are sorted
     *  by name. */
    private List<Card> cards(Payloads.CompanionSnapshot snapshot) {
        var worn = new ArrayList<Card>();
        var live = new ArrayList<Card>();
        var locked = new ArrayList<Card>();

        // With no chassis, no looks are listed and the grid holds only the default or no-hat card.
        var type = snapshot.chassis().orElse(null);
        if (hats) {
            // The no-hat card counts as worn exactly when no hat is set.
            worn.add(new Card(Optional.empty(), Component.translatable("gui.nerocompanion.studio.no_hat"), true,
                    snapshot.hat().isEmpty(), 0xffffb347, Component.translatable("gui.nerocompanion.unlock.done"), Optional.empty()));
        } else {
            // The default card counts as worn when no skin is set or the set skin is a default one.
            worn.add(new Card(Optional.empty(), Component.translatable("gui.nerocompanion.studio.default"), true,
                    snapshot.skin().isEmpty() || snapshot.skin().get().getPath().endsWith("/default"),
                    0xff56ccc4, Component.translatable("gui.nerocompanion.unlock.done"), Optional.empty()));
        }
        if (type != null) {
            var kind = hats ? LookKind.HAT : LookKind.SKIN;
            var unlocked = hats ? snapshot.unlockedHats() : snapshot.unlockedSkins();
            var worn1 = hats ? snapshot.hat() : snapshot.skin();
            for (var look : ClientLooks.forType(kind, type)) {
                if (look.isDefault()) continue; // handled above.
                // The snapshot lists unlocked looks as id strings, so the look id is compared
                // through toString.
                var owned = unlocked.contains(look.id().toString());
                var applied = worn1.isPresent() && worn1.get().equals(look.id());
                // A negative value means unset. The fallback order is the look's swatch, then its
                // eye colour, then the tab colour used by the built-in card.
                var swatch = look.swatch() >= 0 ? look.swatch()
                        : look.eyeColor() >= 0 ? look.eyeColor() : (hats ? 0xffffb347 : 0xff56ccc4);
                // Only ITEM rules name an item; an argument that tryParse rejects yields an empty
                // useItem.
                var useItem = look.unlock().kind() == UnlockRule.Kind.ITEM
                        ? Optional.ofNullable(ResourceLocation.tryParse(look.unlock().arg()))
                        : Optional.<ResourceLocation>empty();
                // The OR forces an opaque alpha. drawBody later replaces the alpha to dim locked
                // cards.
                var card = new Card(Optional.of(look.id()), Component.translatable(look.nameKey()),
                        owned, applied, 0xff000000 | swatch,
                        owned ? Component.translatable("gui.nerocompanion.unlock.done") : sentence(look),
                        useItem);
                // A worn look joins the worn list whether or not it is in the unlocked set.
                if (applied) worn.add(card);
                else (owned ? live : locked).add(card);
            }
        }
        // Sorting uses the translated display string, so the order can differ between languages.
        var order = Comparator.comparing((Card card) -> card.name().getString());
        live.sort(order);
        locked.sort(order);
        var out = new ArrayList<Card>();
        // The key is !applied and false sorts before true, so the worn look moves ahead of an
        // unworn default card. For example, [default(false), x(true)] becomes [x, default];
        // List.sort is stable, so ties keep their order.
        worn.sort(Comparator.comparing(card -> !card.applied()));
        out.addAll(worn);
        out.addAll(live);
        out.addAll(locked);
        return out;
    }

    /** The look's own sentence from the language file, else one built from its unlock rule. */
    private static Component sentence(Look look) {
        var language = Language.getInstance();
        // A look-specific unlock key in the language file takes priority over the generic text
        // built from the rule.
        if (language.has(look.unlockKey())) {
            return Component.translatable(look.unlockKey());
        }
        var rule = look.unlock();
        // The switch expression must cover every rule kind, so adding a kind to the enum requires
        // a case here.
        return switch (rule.kind()) {
            case BOND -> Component.translatable("gui.nerocompanion.unlock.bond", rule.level());
            case ADVANCEMENT -> Component.translatable("gui.nerocompanion.unlock.advancement", rule.arg());
            case ITEM -> Component.translatable("gui.nerocompanion.unlock.item", itemName(rule.arg()));
            case SHOP -> Component.translatable("gui.nerocompanion.unlock.shop_absent");
            case SEASON -> Component.translatable("gui.nerocompanion.unlock.season",
                    Component.translatable("gui.nerocompanion.season." + rule.arg()));
            case DEFAULT -> Component.translatable("gui.nerocompanion.unlock.done");
            case HOOK -> Component.translatable("gui.nerocompanion.unlock.hook", rule.arg());
        };
    }

    private static Component itemName(String item) {
        // An id such as "minecraft:apple" becomes the key item.minecraft.apple. A string that does
        // not parse is shown as it stands.
        var id = ResourceLocation.tryParse(item);
        return id == null ? Component.literal(item)
                : Component.translatable("item." + id.getNamespace() + "." + id.getPath());
    }

    // --- preview ------------------------------------------------------------------------------

    /** The companion entity this screen was opened on, found through the HUD entries. Null when it
     *  is not loaded - the caller falls back to the chassis sprite. */
    @Nullable
    private static LivingEntity previewEntity(Payloads.CompanionSnapshot snapshot) {
        // Maps the snapshot's companion id to a network entity id through the HUD list; the first
        // matching entry decides. Returns null with no level, no entry, or a non-living entity.
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return null;
        for (var entry : ClientState.hud()) {
            if (entry.companionId().equals(snapshot.companionId())) {
                var entity = minecraft.level.getEntity(entry.entityId());
                return entity instanceof LivingEntity living ? living : null;
            }
        }
        return null;
    }

    /** Draws the turntable stage. Returns false when there is no live entity to draw. */
    private boolean drawPreview(GuiGraphics g, Payloads.CompanionSnapshot snapshot,
            Card selected, int x0, int y0, int w, int h) {
        var entity = previewEntity(snapshot);
        if (entity == null) return false;

        // The body: the current skin unless we are previewing on it, then the pick. The hat: the
        // current hat unless previewing, then the pick. The card's id is the answer for its tab and
        // the snapshot's for the other.
        var bodySkin = hats
                ? snapshot.skin().map(ResourceLocation::toString).orElse("")
                : selected.id().map(ResourceLocation::toString).orElse("");
        var hat = hats
                ? selected.id().map(ResourceLocation::toString).orElse("")
                : snapshot.hat().map(ResourceLocation::toString).orElse("");

        // Size the entity to the frame from its bounding box.
        float modelHeight = Math.max(0.3f, Math.max(entity.getBbHeight(), entity.getBbWidth()));
        int scale = Math.round(80f / modelHeight);
        scale = Math.max(16, Math.min(120, scale));

        float cx = x0 + w / 2f;
        float cy = y0 + h / 2f;
        // The fake mouse x swings 60 px either side of the centre with sin(yaw). At yaw 90 it sits
        // 60 px left of centre, and at 0 or 180 it is centred.
        float mouseX = cx - (float) Math.sin(Math.toRadians(yaw)) * 60f;
        // LookPreview holds the override only for this render; the finally block clears it even if
        // rendering throws, so other entities keep their real look.
        LookPreview.begin(entity.getId(), bodySkin, hat);
        try {
            // A fake mouse position swinging around the centre turns the model.
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                    g, x0, y0, x0 + w, y0 + h, scale, 0.0625f, mouseX, cy, entity);
        } finally {
            LookPreview.end();
        }
        return true;
    }

    // --- layout ------------------------------------------------------------------------------

    public static final int WIDTH = 276;
    /**
     * WIDTH and HEIGHT are passed to the base constructor as the screen size.
     */
    public static final int HEIGHT = 210;
    private static final int STAGE_W = 100, STAGE_H = 130;
    /**
     * All x and y values below are offsets from leftPos and topPos. The columns sit 50 px apart,
     * each card is 48 px square, and click repeats these same rectangles.
     */
    private static final int[] TAB_X = {114, 164};
    private static final int[] CARD_X = {114, 164, 214};
    private static final int[] CARD_Y = {48, 100};
    private static final int CARD = 48;
    private static final int ARROW_X = 265;

    @Override
    protected void drawBody(GuiGraphics g, int mx, int my, float partial) {
        int x = leftPos, y = topPos;
        var snapshot = snap();
        // Without a snapshot only the waiting text is drawn; the rest of the body needs snapshot
        // data.
        if (snapshot == null) {
            text(g, Component.translatable("gui.nerocompanion.waiting"), x + 8, y + 32, 0xff8a93a6);
            return;
        }

        // --- the stage ---
        int stageX = x + 8, stageY = y + 30;
        Sheet.nine(g, stageX, stageY, STAGE_W, STAGE_H, 144, 240, 3);
        var cards = cards(snapshot);
        // The list always holds at least the default or no-hat card, so the index from
        // selectedIndex is valid.
        var selected = cards.get(selectedIndex(cards));
        if (!drawPreview(g, snapshot, selected, stageX + 2, stageY + 2, STAGE_W - 4, 110)) {
            // No live entity: a swaying chassis sprite stands in.
            int type = ClientText.typeIndex(snapshot.chassis());
            int spriteSize = 64;
            // Sways the sprite up to 6 px sideways in step with yaw, so the pause button also
            // stops the sway.
            int breathe = (int) Math.round(Math.sin(Math.toRadians(yaw)) * 6.0);
            Sheet.blit(g, stageX + (STAGE_W - spriteSize) / 2 + breathe, stageY + (STAGE_H - spriteSize) / 2 - 8,
                    spriteSize, spriteSize, type * 16, 32, 16, 16, 0xffffffff);
        }
        // pause
        boolean pauseHover = inside(mx, my, stageX + STAGE_W - 16, stageY + STAGE_H - 14, 12, 12);
        Sheet.blit(g, stageX + STAGE_W - 14, stageY + STAGE_H - 12, paused ? 216 : 208, 240, 8, 8);
        if (inside(mx, my, stageX, stageY, STAGE_W, STAGE_H) && !pauseHover) {
            tooltip(Component.translatable("gui.nerocompanion.studio.preview.tip"));
        }
        // A nameless companion shows only its type; a named one shows the name together with the
        // type.
        var typeName = snapshot.name().isEmpty() ? ClientText.typeName(snapshot.chassis())
                : Component.translatable("gui.nerocompanion.companion.typeline",
                        ClientText.displayName(snapshot.name(), snapshot.chassis()), ClientText.typeName(snapshot.chassis()));
        text(g, fitWords(typeName.getString(), STAGE_W), stageX, stageY + STAGE_H + 5, 0xff8a93a6);

        // --- tabs ---
        tab(g, mx, my, x + TAB_X[0], y + 30, Component.translatable("gui.nerocompanion.studio.tab.skins"), !hats,
                "gui.nerocompanion.studio.tab.skins.tip");
        tab(g, mx, my, x + TAB_X[1], y + 30, Component.translatable("gui.nerocompanion.studio.tab.hats"), hats,
                "gui.nerocompanion.studio.tab.hats.tip");

        // --- the grid: three across, two deep, scrolled a row at a time ---
        var grid = cards(snapshot);
        int sel = selectedIndex(grid);
        // Slot 0–5 maps to index scrollRow*3+slot, with slot%3 as the column and slot/3 as the
        // row. For example, scrollRow 1 and slot 4 gives card 7 in the middle column of the lower
        // row.
        for (int slot = 0; slot < 6; slot++) {
            int index = scrollRow * 3 + slot;
            if (index >= grid.size()) break;
            var card = grid.get(index);
            int cx = x + CARD_X[slot % 3], cy = y + CARD_Y[slot / 3];
            boolean selected2 = index == sel;
            boolean hover = inside(mx, my, cx, cy, CARD, CARD);
            // The selected card uses a different nine-slice source and border width.
            Sheet.nine(g, cx, cy, CARD, CARD, selected2 ? 128 : 0, 240, selected2 ? 3 : 4);
            // Hover: a highlight along the top edge.
            if (hover) g.fill(cx, cy, cx + CARD, cy + 1, 0xff5f8fad);
            // Colour swatch, dimmed while locked.
            int alpha = card.unlocked() ? 0xff000000 : 0x80000000;
            g.fill(cx + 2, cy + 2, cx + CARD - 2, cy + 8, (card.swatch() & 0xffffff) | alpha);
            // Names wrap within the card.
            var words = wrap(card.name().getString(), CARD - 6, 42);
            for (int i = 0; i < words.size(); i++) {
                g.drawString(font, words.get(i), cx + 3, cy + 10 + i * 10, card.unlocked() ? 0xffe8ecf4 : 0xff8a93a6, false);
            }
            // Worn or locked marker.
            if (card.applied()) {
                Sheet.blit(g, cx + CARD - 11, cy + CARD - 11, 168, 240, 8, 8);
            } else if (!card.unlocked()) {
                Sheet.blit(g, cx + CARD - 11, cy + CARD - 11, 160, 240, 8, 8);
            }
            if (hover) {
                tooltip(card.name(), card.applied()
                        ? Component.translatable("gui.nerocompanion.unlock.applied") : card.sentence());
            }
        }
        // scroll arrows
        Sheet.blit(g, x + ARROW_X, y + CARD_Y[0], 176, 240, 8, 8);
        Sheet.blit(g, x + ARROW_X, y + 140, 184, 240, 8, 8);

        // --- the detail line and the verbs ---
        var card = cards.get(sel);
        int infoY = y + 151;
        text(g, fitWords(card.name().getString(), 150), x + 116, infoY, 0xffe8ecf4);
        var sentence = card.applied() ? Component.translatable("gui.nerocompanion.unlock.applied") : card.sentence();
        var need = wrap(sentence.getString(), 150, 150);
        for (int i = 0; i < need.size(); i++) {
            g.drawString(font, need.get(i), x + 116, infoY + 9 + i * 9, 0xff8a93a6, false);
        }

        boolean backHover = inside(mx, my, x + 8, y + 178, 48, 16);
        button(g, x + 8, y + 178, 48, 16, Component.translatable("gui.nerocompanion.studio.back"), true, backHover, false, false);
        if (backHover) tooltip(Component.translatable("gui.nerocompanion.studio.back.tip"));

        // Flag 8 marks the companion as away.
        boolean applyOn = card.unlocked() && !card.applied() && !isWaiting()
                && (snapshot.flags() & 8) == 0;
        boolean applyHover = inside(mx, my, x + 204, y + 178, 64, 16);
        // Unlocked item looks name their item on the button; the label is trimmed to 60 px.
        var applyLabel = card.useItem().isPresent() && card.unlocked()
                ? Component.translatable("gui.nerocompanion.studio.apply_item", itemName(card.useItem().get().toString()))
                : Component.translatable("gui.nerocompanion.studio.apply");
        button(g, x + 204, y + 178, 64, 16, Component.literal(fit(applyLabel.getString(), 60)),
                applyOn, applyHover && applyOn, true, false);
        if (applyHover) {
            // When disabled, the tooltip gives the first failing reason: already worn, then away,
            // then waiting. An unlocked card only reaches the waiting case while a request is
            // pending; locked cards show the item they need or their unlock sentence.
            tooltip(applyOn
                    ? Component.translatable("gui.nerocompanion.studio.apply.tip", ClientText.displayName(snapshot.name(), snapshot.chassis()))
                    : card.applied() ? Component.translatable("gui.nerocompanion.reason.already_applied")
                    : (snapshot.flags() & 8) != 0 ? Component.translatable("gui.nerocompanion.reason.away")
                    : card.unlocked() ? Component.translatable("gui.nerocompanion.waiting")
                    : card.useItem().isPresent() ? Component.translatable("gui.nerocompanion.reason.need_item",
                            itemName(card.useItem().get().toString())) : card.sentence());
        }
    }

    private void tab(GuiGraphics g, int mx, int my, int x, int y, Component label, boolean selected, String tip) {
        // The 48×14 hover box matches the tab hit boxes in click.
        boolean hover = inside(mx, my, x, y, 48, 14);
        button(g, x, y, 48, 14, label, true, hover, false, selected);
        if (hover) tooltip(Component.translatable(tip));
    }

    private int selectedIndex(List<Card> cards) {
        // Returns 0 when the stored id is missing from the list, for example after the list
        // changes. An empty id matches the default or no-hat card, because Optional compares by
        // content.
        if (selectFirst) return 0;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).id().equals(selectedId)) return i;
        }
        return 0;
    }

    private void select(List<Card> cards, int index) {
        // Out-of-range moves clamp to the ends, so pressing left on card 0 stays on card 0.
        index = Math.max(0, Math.min(index, cards.size() - 1));
        selectedId = cards.isEmpty() ? Optional.empty() : cards.get(index).id();
        selectFirst = false;
        // Keep the cursor on screen.
        int row = index / 3;
        if (row < scrollRow) scrollRow = row;
        else if (row > scrollRow + 1) scrollRow = row - 1;
    }

    /** Switches between the skins and hats tabs and resets the selection and scroll. */
    private void showTab(boolean hats) {
        // The stored id belongs to the old tab's list, so it is cleared and the first card becomes
        // selected.
        this.hats = hats;
        this.selectFirst = true;
        this.selectedId = Optional.empty();
        this.scrollRow = 0;
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        var snapshot = snap();
        // Only the left button is handled, and nothing is handled before a snapshot exists.
        if (snapshot == null || button != 0) return false;
        int x = leftPos, y = topPos;

        if (inside(mx, my, x + 8 + STAGE_W - 16, y + 30 + STAGE_H - 14, 12, 12)) {
            paused = !paused;
            clickSound();
            return true;
        }
        if (inside(mx, my, x + TAB_X[0], y + 30, 48, 14)) {
            showTab(false); clickSound(); return true;
        }
        if (inside(mx, my, x + TAB_X[1], y + 30, 48, 14)) {
            showTab(true); clickSound(); return true;
        }
        var grid = cards(snapshot);
        // Hit-tests only the six visible slots; an empty slot past the end of the list falls
        // through to the later checks.
        for (int slot = 0; slot < 6; slot++) {
            int index = scrollRow * 3 + slot;
            if (index < grid.size() && inside(mx, my, x + CARD_X[slot % 3], y + CARD_Y[slot / 3], CARD, CARD)) {
                select(grid, index);
                clickSound();
                return true;
            }
        }
        if (inside(mx, my, x + ARROW_X, y + CARD_Y[0], 8, 8)) {
            scrollRow = Math.max(0, scrollRow - 1);
            return true;
        }
        if (inside(mx, my, x + ARROW_X, y + 140, 8, 8)) {
            // The bottom limit is the last row index minus one, so the last two rows stay visible.
            // With 8 cards, (8-1)/3-1 gives 1, the same limit scroll computes.
            scrollRow = Math.min(Math.max(0, (grid.size() - 1) / 3 - 1), scrollRow + 1);
            return true;
        }
        if (inside(mx, my, x + 8, y + 178, 48, 16)) {
            escape();
            return true;
        }
        if (inside(mx, my, x + 204, y + 178, 64, 16)) {
            apply(snapshot, grid);
            return true;
        }
        return false;
    }

    private void apply(Payloads.CompanionSnapshot snapshot, List<Card> cards) {
        var card = cards.get(selectedIndex(cards));
        // Returns silently while waiting, or for a locked or already-worn card.
        if (isWaiting() || !card.unlocked() || card.applied()) return;
        // Shown as applied only once the server's reply arrives.
        Services.NETWORK.sendToServer(new Payloads.ApplySkin(snapshot.companionId(), hats, card.id()));
        clickSound();
        // Waiting lasts until containerTick sees the next companion version.
        startWaiting();
    }

    @Override
    protected boolean drag(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && inside(mx, my, leftPos + 8, topPos + 30, STAGE_W, STAGE_H)) {
            // Each pixel dragged turns the model 2 degrees. The remainder keeps the sign, so yaw
            // can go negative; sin still gives the right swing.
            yaw = (float) ((yaw + dx * 2.0) % 360.0);
            paused = true;
            return true;
        }
        return false;
    }

    @Override
    protected boolean scroll(double mx, double my, double amount) {
        var snapshot = snap();
        if (snapshot == null) return false;
        var grid = cards(snapshot);
        // Rows are rounded up: 8 cards gives 3 rows, so scrollRow can reach at most 1.
        int rows = (grid.size() + 2) / 3;
        // A positive amount scrolls up one row and a negative one scrolls down, clamped so the
        // last two rows stay visible.
        scrollRow = Math.max(0, Math.min(Math.max(0, rows - 2), scrollRow - (int) Math.signum(amount)));
        return true;
    }

    @Override
    protected boolean key(int key) {
        var snapshot = snap();
        if (snapshot == null) return false;
        var grid = cards(snapshot);
        int sel = selectedIndex(grid);
        // GLFW key codes. Up and down move by three, one row of the grid, and select clamps moves
        // past either end.
        switch (key) {
            case 263 -> select(grid, sel - 1);                    // left
            case 262 -> select(grid, sel + 1);                    // right
            case 265 -> select(grid, sel - 3);                    // up
            case 264 -> select(grid, sel + 3);                    // down
            case 258 -> showTab(!hats);                           // switch tabs
            case 257, 335 -> apply(snapshot, grid);               // enter
            default -> { return false; }
        }
        return true;
    }
}
