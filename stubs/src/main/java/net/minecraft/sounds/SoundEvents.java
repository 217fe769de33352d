// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Vanilla sound ids are not at hand here, so each sound is named after its intermediate field name. */
public final class SoundEvents {
    public static final SoundEvent f_11687_ = vanilla("f_11687_");
    public static final SoundEvent f_11699_ = vanilla("f_11699_");
    public static final SoundEvent f_11708_ = vanilla("f_11708_");
    public static final SoundEvent f_11736_ = vanilla("f_11736_");
    public static final SoundEvent f_11737_ = vanilla("f_11737_");
    public static final SoundEvent f_11850_ = vanilla("f_11850_");
    /** GENERIC_DEATH and GENERIC_HURT: a living entity's default death and hurt sounds. */
    public static final SoundEvent f_11912_ = vanilla("f_11912_");
    public static final SoundEvent f_11915_ = vanilla("f_11915_");
    public static final SoundEvent f_11919_ = vanilla("f_11919_");
    public static final SoundEvent f_11928_ = vanilla("f_11928_");
    public static final SoundEvent f_11930_ = vanilla("f_11930_");
    public static final SoundEvent f_11936_ = vanilla("f_11936_");
    public static final SoundEvent f_11983_ = vanilla("f_11983_");
    public static final SoundEvent f_12018_ = vanilla("f_12018_");
    public static final SoundEvent f_12088_ = vanilla("f_12088_");
    public static final SoundEvent f_12090_ = vanilla("f_12090_");
    public static final SoundEvent f_12277_ = vanilla("f_12277_");
    public static final SoundEvent f_12278_ = vanilla("f_12278_");
    public static final SoundEvent f_12279_ = vanilla("f_12279_");
    public static final SoundEvent f_12323_ = vanilla("f_12323_");
    public static final SoundEvent f_12404_ = vanilla("f_12404_");
    public static final SoundEvent f_12555_ = vanilla("f_12555_");
    public static final SoundEvent f_12591_ = vanilla("f_12591_");
    public static final SoundEvent f_12627_ = vanilla("f_12627_");
    public static final SoundEvent f_12629_ = vanilla("f_12629_");
    public static final SoundEvent f_12634_ = vanilla("f_12634_");
    public static final SoundEvent f_215750_ = vanilla("f_215750_");
    public static final SoundEvent f_215769_ = vanilla("f_215769_");
    public static final SoundEvent f_215774_ = vanilla("f_215774_");

    private SoundEvents() {}

    /**
     * Minecraft also registers each of its sound events in the built-in sound-event registry when
     * the field is set; this stub only creates the event and registers nothing.
     */
    private static SoundEvent vanilla(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }
}
