// Stand-in for Minecraft's SimpleSoundInstance: only what the mod calls, with plain behaviour.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
