// Stand-in for Minecraft's DamageSource: only what the mod calls, with plain behaviour.
package net.minecraft.world.damagesource;

public class DamageSource {
}
