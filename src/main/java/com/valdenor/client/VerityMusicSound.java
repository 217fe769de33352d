package com.valdenor.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The looping instance behind {@link VerityMusic}. Loops until stopped, and can
 * fade out over a fixed ~30 ticks or drop its pitch.
 */
public class VerityMusicSound extends AbstractTickableSoundInstance {

    private static final int FADE_TICKS = 30;
    private static final float BASE_VOLUME = 1.0f;
    private static final float BASE_PITCH = 1.0f;

    /** Pitch reached at the end of the pitch drop. */
    private static final float CHASE_PITCH = 0.78f;

    /** Ticks over which the pitch drops. */
    private static final int PITCH_DROP_TICKS = 50;

    private boolean fading;
    private int fadeTicksLeft;

    private boolean pitchDropping;
    private int pitchTicksLeft;

    public VerityMusicSound(SoundEvent sound) {
        super(sound, SoundSource.MUSIC, RandomSource.m_216327_());
        this.f_119573_ = BASE_VOLUME;
        this.f_119574_ = BASE_PITCH;
        // Loops with no delay between repeats until stopped.
        this.f_119578_ = true;
        this.f_119579_ = 0;
        // Relative position, so the music plays at the listener instead of from a world point.
        this.f_119582_ = true;
    }

    /** Begin fading out. No-op if already fading. */
    public void startFadeOut() {
        if (!fading) {
            fading = true;
            fadeTicksLeft = FADE_TICKS;
        }
    }

    /** Begin the pitch drop. No-op if already started. */
    public void startPitchDrop() {
        if (!pitchDropping) {
            pitchDropping = true;
            pitchTicksLeft = PITCH_DROP_TICKS;
        }
    }

    @Override
    public void m_7788_() {
        if (pitchDropping && pitchTicksLeft > 0) {
            pitchTicksLeft--;
            // Linear over 50 ticks; after 25 ticks t = 0.5 and pitch is 0.89.
            float t = 1.0f - (pitchTicksLeft / (float) PITCH_DROP_TICKS);
            this.f_119574_ = BASE_PITCH + (CHASE_PITCH - BASE_PITCH) * t;
        }

        if (!fading) {
            return;
        }
        fadeTicksLeft--;

        // Fade the volume from BASE_VOLUME to 0 across FADE_TICKS.
        float ratio = Math.max(0.0f, fadeTicksLeft / (float) FADE_TICKS);
        this.f_119573_ = BASE_VOLUME * ratio;

        if (fadeTicksLeft <= 0) {
            // Stops the instance once the volume reaches 0.
            this.m_119609_();
        }
    }
}
