// Stand-in for Minecraft's PlayerModel: only what the mod calls, with plain behaviour.
package net.minecraft.client.model;

public class PlayerModel {
}
