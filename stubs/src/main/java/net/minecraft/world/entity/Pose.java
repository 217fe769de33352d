// Stand-in for Minecraft's Pose: the body pose that picks an entity's size and eye height.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING,
    SLEEPING,
    SWIMMING
}
