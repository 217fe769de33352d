// Stand-in for Minecraft's Pose: only what the mod calls, with plain behaviour.
package net.minecraft.world.entity;

public enum Pose {
}
