// Stand-in for Minecraft's Difficulty: the game difficulties (asked by BreakDoorGoal's predicate).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
