// Stand-in for Minecraft's OverlayTexture: only what the mod calls, with plain behaviour.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
