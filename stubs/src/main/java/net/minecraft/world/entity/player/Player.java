// Stand-in for Minecraft's Player (net.minecraft.world.entity.player): a named living entity with an inventory, an
// ender chest, abilities, hunger exhaustion, and the right-click on an entity. Written from the project's calls.
package net.minecraft.world.entity.player;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

public abstract class Player extends LivingEntity {

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    private float exhaustion;

    protected Player(Level level, UUID id, String name) {
        super(EntityType.PLAYER, level);
        setUUID(id);
        this.name = name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChest;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    /** Sneaking makes a right click act on the item rather than on what is clicked. */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable) {
            // Exhaustion has no cap here, where Minecraft's food data stops it at 40.
            exhaustion += amount;
        }
    }

    public float getExhaustionLevel() {
        return exhaustion;
    }

    /**
     * This is always true here; Minecraft says no when both players are on a team without friendly
     * fire.
     */
    public boolean canHarmPlayer(Player other) {
        return true;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    // ---- hands ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setSelectedItem(stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    /** Throws {@code stack} in front of the player as an item entity. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean traceItem) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel server)) {
            return null;
        }
        // No throw motion is given, unlike Minecraft, which sends the dropped item forward along
        // the player's look.
        ItemEntity item = new ItemEntity(server, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setThrower(this);
        server.addFreshEntity(item);
        return item;
    }

    /** Right click on {@code entity}: the entity's own handling first, then the held item's. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) {
            return result;
        }
        ItemStack held = getItemInHand(hand);
        if (!held.isEmpty() && entity instanceof LivingEntity living) {
            return held.interactLivingEntity(this, living, hand);
        }
        return InteractionResult.PASS;
    }

    /** On death the whole inventory falls to the ground unless the keepInventory rule is on. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
            return;
        }
        // Only the 36 main slots drop, with no scatter; Minecraft also drops armour and the
        // offhand item.
        for (ItemStack stack : inventory.removeAllItems()) {
            ItemEntity item = new ItemEntity(level, getX(), getY() + 0.5, getZ(), stack);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
    }

    @Override
    protected void tickDeath() {
        deathTime++;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Invulnerability blocks every damage source here, including those Minecraft lets through,
        // such as the kill command.
        return !abilities.invulnerable && super.hurtServer(level, source, amount);
    }
}
