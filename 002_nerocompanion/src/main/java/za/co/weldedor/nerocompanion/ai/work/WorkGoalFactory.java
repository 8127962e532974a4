package za.co.weldedor.nerocompanion.ai.work;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.world.entity.ai.goal.Goal;

import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionMode;
import za.co.weldedor.nerocompanion.entity.type.CompanionType;

/**
 * A work job: a goal factory plus the modes it runs under. {@code SLEEP} is stripped
 * from {@link #modes()} at construction, so a sleeping companion never hosts a work goal.
 * {@link #create} is the single construction seam for the goal.
 *
 * <p>Target jobs additionally return {@code true} from {@link #target}.
 */
public interface WorkGoalFactory {

    /** The modes this goal runs under — {@code SLEEP} is already stripped out. */
    Set<CompanionMode> modes();

    /** Construct the goal for one companion + type. */
    Goal create(CompanionEntity companion, CompanionType type);

    /** Whether the goal takes an assigned target. Defaults to {@code false}. */
    default boolean target() {
        return false;
    }

    /** A factory for {@code modes} without the {@link #target()} flag. */
    static WorkGoalFactory of(Set<CompanionMode> modes, BiFunction<CompanionEntity, CompanionType, Goal> create) {
        return of(modes, false, create);
    }

    /** {@link #of(Set, BiFunction)} plus the {@link #target()} flag. */
    static WorkGoalFactory of(Set<CompanionMode> modes, boolean target,
                              BiFunction<CompanionEntity, CompanionType, Goal> create) {
        // Building a fresh EnumSet leaves the caller's set unmodified, even if it is immutable.
        // Unlike EnumSet.copyOf(Collection), it also accepts an empty input.
        EnumSet<CompanionMode> copy = EnumSet.noneOf(CompanionMode.class);
        copy.addAll(modes);
        copy.remove(CompanionMode.SLEEP);
        // modes() returns an unmodifiable snapshot. An input holding only SLEEP yields an empty
        // set, so that goal never runs.
        Set<CompanionMode> frozen = Set.copyOf(copy);
        return new WorkGoalFactory() {
            @Override
            public Set<CompanionMode> modes() {
                return frozen;
            }

            @Override
            public Goal create(CompanionEntity companion, CompanionType type) {
                // Each call builds a new goal. The factory keeps no per-companion state.
                return create.apply(companion, type);
            }

            @Override
            public boolean target() {
                return target;
            }
        };
    }
}
