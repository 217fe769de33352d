// Stand-in for Minecraft's MobEffectInstance: only what the mod calls, with plain behaviour.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
