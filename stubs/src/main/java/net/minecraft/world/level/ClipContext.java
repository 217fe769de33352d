// Stand-in for Minecraft's ClipContext: only what the mod calls, with plain behaviour.
package net.minecraft.world.level;

public class ClipContext {
}
