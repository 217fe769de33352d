// Stand-in for Minecraft's ModelPart: only what the mod calls, with plain behaviour.
package net.minecraft.client.model.geom;

public class ModelPart {
}
