// Stand-in for Minecraft's AbstractTickableSoundInstance: only what the mod calls, with plain behaviour.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
