package com.valdenor;

/**
 * Intro-sequence timing constants, in ticks: the broadcast shown while the
 * intro voice-over plays, the fade to black and the tip phases that follow.
 */
public final class IntroTiming {
    /**
     * Length of the intro voice-over; the broadcast, its cue times and the dropout are all laid
     * out inside this window.
     */
    public static final int VOICE_TICKS = 412;
    public static final int SCREEN_FADE_TICKS = 20;

    /** Flashlight-tip display window, then a fade-out. */
    public static final int TIP_HOLD_TICKS = 60;
    /**
     * The tip starts at LOCK_TICKS and ends after TIP_HOLD_TICKS plus this fade.
     */
    public static final int TIP_FADE_TICKS = 20;

    /** The voice-over plus the screen fade. */
    public static final int LOCK_TICKS = VOICE_TICKS + SCREEN_FADE_TICKS;

    private IntroTiming() {}
}
