package com.valdenor.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Plays the colossus music on loop and, once asked to, fades it out over two
 * seconds and stops.
 */
public class ColossusMusicSound extends AbstractTickableSoundInstance {

    /**
     * 40 ticks at 20 per second.
     */
    private static final int FADE_TICKS = 40;   // two seconds
    private static final float BASE_VOLUME = 1.0F;

    private boolean fading;
    private int fadeTicksLeft;

    public ColossusMusicSound(SoundEvent sound) {
        super(sound, SoundSource.HOSTILE, RandomSource.m_216327_());
        this.f_119573_ = BASE_VOLUME;
        // Looping with no delay, so the track repeats until the fade stops it.
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119582_ = true;   // music, not world audio
    }

    /** Begin the fade to silence. */
    public void startFadeOut() {
        // A second call while already fading doesn't restart the fade.
        if (!fading) {
            fading = true;
            fadeTicksLeft = FADE_TICKS;
        }
    }

    @Override
    public void m_7788_() {
        if (!fading) {
            return;
        }
        fadeTicksLeft--;
        // Linear fade: halfway through (20 ticks left) the volume is 0.5; clamped so it never goes
        // negative.
        this.f_119573_ = BASE_VOLUME * Math.max(0.0F, fadeTicksLeft / (float) FADE_TICKS);
        if (fadeTicksLeft <= 0) {
            // Stops the sound once the fade ends, and the sound manager drops it.
            this.m_119609_();
        }
    }
}
