// Stand-in for Minecraft's LivingEntityRenderer: only what the mod calls, with plain behaviour.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer {
}
