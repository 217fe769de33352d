package com.valdenor.client;

import com.valdenor.sound.ModSounds;

import net.minecraft.client.Minecraft;

/** Client-side controller for the Dread music track: start (replacing any running instance) and fade out. */
public final class DreadMusic {

    private static ColossusMusicSound current;

    private DreadMusic() {}

    public static void start() {
        // Only one track plays at a time; a running instance is stopped at once before the new one
        // starts.
        stopImmediately();
        current = new ColossusMusicSound(ModSounds.DREAD_MUSIC.get());
        Minecraft.m_91087_().m_91106_().m_120367_(current);
    }

    /** Lets the current track fade out on its own instead of cutting it off. */
    public static void fadeOut() {
        // Keeps the reference, so a later start still stops this instance if it has not finished
        // fading.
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
