// Stand-in for Minecraft's DamageSources (net.minecraft.world.damagesource): makes the damage sources entities deal.
// Written from the project's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {

    public DamageSource generic() {
        return new DamageSource(DamageTypes.GENERIC, null);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(DamageTypes.MOB_ATTACK, attacker);
    }

    public DamageSource playerAttack(Player attacker) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, attacker);
    }
}
