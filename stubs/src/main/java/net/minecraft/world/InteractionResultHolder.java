// Stand-in for Minecraft's InteractionResultHolder: only what the mod calls, with plain behaviour.
package net.minecraft.world;

public class InteractionResultHolder {
}
