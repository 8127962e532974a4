// Stand-in for Minecraft's Mob (net.minecraft.world.entity): a living entity run by goals, with navigation, look and
// jump controls, an attack target and a right-click hook. Written from the project's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

/**
 * Each server step ticks target goals, then goals, navigation, look and jump, with no move control
 * in this stub.
 */
public abstract class Mob extends LivingEntity {

    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private @Nullable LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public @Nullable LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean requiresCustomPersistence() {
        return false;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public boolean canBeLeashed() {
        return true;
    }

    @Override
    protected void serverAiStep() {
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    /** A player's right click reaches {@link #mobInteract}. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) {
            return InteractionResult.PASS;
        }
        // Unlike Minecraft, name tags, spawn eggs and leashes are not handled before mobInteract.
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // (added by client helper) whether the mob is in its attack stance (melee attack goals set it)
    private boolean aggressive;

    /**
     * Always false here, since nothing sets the field, while in Minecraft attack goals set it.
     */
    public boolean isAggressive() {
        return aggressive;
    }
}
