// Stand-in for Minecraft's PlayerAdvancements: only what the mod calls, with plain behaviour.
package net.minecraft.server;

public class PlayerAdvancements {
}
