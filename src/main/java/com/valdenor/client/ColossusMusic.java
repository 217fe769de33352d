package com.valdenor.client;

import com.valdenor.sound.ModSounds;

import net.minecraft.client.Minecraft;

/**
 * Client-side hook for the colossus music; each start restarts the track from
 * the top.
 */
public final class ColossusMusic {

    /**
     * Only one colossus track is tracked at a time; start() replaces it.
     */
    private static ColossusMusicSound current;

    private ColossusMusic() {
    }

    /** Start (or restart from the top). */
    public static void start() {
        // Stop the old instance first so two copies never overlap.
        stopImmediately();
        current = new ColossusMusicSound(ModSounds.COLOSSUS_MUSIC.get());
        Minecraft.m_91087_().m_91106_().m_120367_(current);
    }

    /** Begin fading the music out. */
    public static void fadeOut() {
        // With no track playing, this does nothing.
        if (current != null) {
            current.startFadeOut();
        }
    }

    private static void stopImmediately() {
        if (current != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(current);
            current = null;
        }
    }
}
