// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal {
}
