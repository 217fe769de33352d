// Stand-in for Minecraft's InteractionHand: the hand a player or mob uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
