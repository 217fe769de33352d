// Stand-in for Minecraft's MeleeAttackGoal: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal {
}
