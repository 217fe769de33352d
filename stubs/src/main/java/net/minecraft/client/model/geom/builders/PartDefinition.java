// Stand-in for Minecraft's PartDefinition: only what the mod calls, with plain behaviour.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
}
