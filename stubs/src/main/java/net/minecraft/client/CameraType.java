// Stand-in for Minecraft's CameraType: only what the mod calls, with plain behaviour.
package net.minecraft.client;

public enum CameraType {
}
