package com.valdenor.client;

import com.valdenor.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;

/**
 * Verity's theme. {@link #start()} starts the looping track, {@link #fadeOut()}
 * fades it out, and {@link #lowerPitch()} lowers its pitch.
 */
public final class VerityMusic {

    private static VerityMusicSound current;

    private VerityMusic() {
    }

    /** Start the theme, stopping any instance that is already playing. */
    public static void start() {
        // Stopping first ensures at most one theme plays; a repeated start restarts it from the
        // beginning.
        stopImmediately();
        current = new VerityMusicSound(ModSounds.VERITY_THEME.get());
        Minecraft.m_91087_().m_91106_().m_120367_(current);
    }

    /** Fade the theme out over a fixed ~30 ticks. */
    public static void fadeOut() {
        if (current != null) {
            // A fade already running is left alone, so repeated calls do not restart it.
            current.startFadeOut();
        }
    }

    /** Lower the theme's pitch. */
    public static void lowerPitch() {
        if (current != null) {
            current.startPitchDrop();
        }
    }

    /** Hard-stop the theme with no fade. */
    private static void stopImmediately() {
        if (current != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(current);
            // Cleared so later fadeOut or lowerPitch calls do nothing until start() runs again.
            current = null;
        }
    }
}
