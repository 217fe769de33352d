// Stand-in for Minecraft's HurtByTargetGoal: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.ai.goal.target;

public class HurtByTargetGoal {
}
