// Stand-in for Minecraft's SoundInstance: one playing sound, as the sound manager sees it.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    /** getLocation */
    ResourceLocation m_7904_();
}
