// Stand-in for Minecraft's DoorHingeSide: only what the mod calls, with plain behaviour.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
}
