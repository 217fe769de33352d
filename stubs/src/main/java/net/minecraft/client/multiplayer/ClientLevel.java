// Stand-in for Minecraft's ClientLevel: only what the mod calls, with plain behaviour.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
