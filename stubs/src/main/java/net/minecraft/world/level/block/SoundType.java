// Stand-in for Minecraft's SoundType: the sounds a block makes, with their volume and pitch.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Keeps only a break sound, built from the name. The real class also holds step, place, hit and
 * fall sounds.
 */
public class SoundType {
    /** STONE */
    public static final SoundType f_56742_ = new SoundType("stone");
    /** WOOD */
    public static final SoundType f_56736_ = new SoundType("wood");
    /** GRAVEL */
    public static final SoundType f_56739_ = new SoundType("gravel");
    /** GRASS */
    public static final SoundType f_56740_ = new SoundType("grass");
    /** GLASS */
    public static final SoundType f_56744_ = new SoundType("glass");
    /** WOOL */
    public static final SoundType f_56745_ = new SoundType("wool");
    /** LANTERN */
    public static final SoundType f_56762_ = new SoundType("lantern");
    /** CHAIN */
    public static final SoundType f_56725_ = new SoundType("chain");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;

    private SoundType(String name) {
        this.volume = 1.0F;
        this.pitch = 1.0F;
        this.breakSound = SoundEvent.m_262824_(new ResourceLocation("block." + name + ".break"));
    }

    /** getVolume */
    public float m_56773_() { return volume; }

    /** getPitch */
    public float m_56774_() { return pitch; }

    /** getBreakSound */
    public SoundEvent m_56778_() { return breakSound; }
}
