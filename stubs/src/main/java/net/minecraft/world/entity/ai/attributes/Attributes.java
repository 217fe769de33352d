// Stand-in for Minecraft's Attributes: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
