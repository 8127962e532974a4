package za.co.weldedor.nerocompanion.client.fx;

import java.util.function.Predicate;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * A positional loop that follows its companion and stops on its own
 * the moment the gate expression goes false or the entity is removed,
 * so state changes need no event of their own to end it.
 */
final class LoopSound extends AbstractTickableSoundInstance {

    private final Entity entity;
    private final Predicate<Entity> keep;

    LoopSound(SoundEvent sound, Entity entity, float volume,
              Predicate<Entity> keep) {
        // Seeded by entity id, so the same companion always gets the same random choice.
        super(sound, SoundSource.NEUTRAL, RandomSource.create(entity.getId()));
        this.entity = entity;
        this.keep = keep;
        // Looping with zero delay restarts with no gap.
        this.looping = true;
        this.delay = 0;
        this.volume = volume;
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    @Override
    public void tick() {
        // Checked before the position update, so a closed gate or a removed entity stops the sound
        // on that same tick.
        if (entity.isRemoved() || !keep.test(entity)) {
            stop();
            return;
        }
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    /**
     * A stopped instance stays stopped; a new LoopSound must be made to play again.
     */
    boolean done() {
        return isStopped();
    }
}
