// Stand-in for Minecraft's EntityRenderer: only what the mod calls, with plain behaviour.
package net.minecraft.client.renderer.entity;

public class EntityRenderer {
}
