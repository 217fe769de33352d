// Stand-in for Minecraft's Camera: only what the mod calls, with plain behaviour.
package net.minecraft.client;

public class Camera {
}
